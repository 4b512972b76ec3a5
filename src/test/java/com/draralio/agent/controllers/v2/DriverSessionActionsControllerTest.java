package com.draralio.agent.controllers.v2;

import com.draralio.agent.CloudStandIn;
import com.draralio.agent.DraralioAgent;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.constants.AgentType;
import com.draralio.agent.dto.AIStepResult;
import com.draralio.agent.dto.ToolCall;
import com.draralio.agent.mobile.AppiumServer;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.services.ToolExecutor;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.entity.Platform;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The inspector's jobs through /api/v2/driver_sessions, on devices the Appium stand-in plays (the
 * agent starts it as its Appium server), with the cloud stand-in behind the agent.
 */
@SpringBootTest(classes = DraralioAgent.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DriverSessionActionsControllerTest {
  /**
   * Device ids registered before each test; open() passes them as deviceId.
   */
  private static final String ANDROID = "emulator-5554";
  private static final String IOS = "00008110-000A1C2E3F";
  /**
   * Absolute xpaths of the login button and the user-name field in android.json, as the agent
   * reports them in its element tree.
   */
  private static final String BUTTON = "/hierarchy/android.widget.FrameLayout[1]/android.widget.Button[1]";
  private static final String EDIT = "/hierarchy/android.widget.FrameLayout[1]/android.widget.EditText[1]";
  /**
   * Context name of the web view the Android fixture offers.
   */
  private static final String WEBVIEW = "WEBVIEW_com.example.shop";
  /**
   * Static because the static property source fills it before the context starts.
   */
  private static CloudStandIn cloud;

  private final HttpClient http = HttpClient.newHttpClient();
  private final ObjectMapper json = new ObjectMapper();

  @Value("${local.server.port}")
  private int port;
  @Autowired
  private AppiumServer appiumServer;
  @Autowired
  private DeviceContainer deviceContainer;
  @Autowired
  private AgentConfig agentConfig;
  @Autowired
  private ToolExecutor toolExecutor;

  @DynamicPropertySource
  static void agentWithAppium(DynamicPropertyRegistry registry) throws Exception {
    PathUtil.getInstance().setPathsFromContext();
    cloud = CloudStandIn.get();
    // register() gives the agent's unique id at index 0 and its API key at index 1, which feed the
    // properties below.
    String[] agent = cloud.register();
    registry.add("agent.serverUrl", () -> cloud.url);
    registry.add("agent.uniqueId", () -> agent[0]);
    registry.add("agent.jwtApiKey", () -> agent[1]);
    registry.add("agent.registered", () -> "true");
    // The agent launches the stub by running its single source file with the JDK's own java
    // launcher, so the stub needs no separate build.
    registry.add("agent.appiumCommand", () -> Path.of(System.getProperty("java.home"), "bin", "java")
        + " stubs/appium/AppiumServer.java");
    // The Redis URL comes from -DredisUrl and falls back to localhost:6379.
    registry.add("testengine.redisUrl", () -> System.getProperty("redisUrl", "redis://localhost:6379"));
  }

  @BeforeEach
  void androidDevice() throws Exception {
    // Runs before every test. The fixture is reset to Android each time, so a test that switched
    // to ios.json or windows.json leaves nothing behind for the next.
    appiumServer.start();
    device("android.json");
    // Both devices are added every time, so either id can be opened; which one the stub plays
    // depends on the fixture last loaded.
    for (String[] d : List.of(new String[]{ANDROID, MobileDevice.ANDROID}, new String[]{IOS, MobileDevice.IOS})) {
      MobileDevice device = new MobileDevice();
      device.setUniqueId(d[0]);
      device.setOsName(d[1]);
      deviceContainer.addDevice(device);
    }
  }

  @Test
  void sessionsOpenOnAndroidAndIosAndEnd() throws Exception {
    String android = open(ANDROID, "DISABLE");
    // The stub must be switched to the iOS fixture before the iOS session opens.
    device("ios.json");
    String ios = open(IOS, "DISABLE");
    // The two sessions must get different ids, and the iOS one must be longer than ten characters.
    assertTrue(!android.equals(ios) && ios.length() > 10);
    assertEquals(204, send("DELETE", "/" + android, null).statusCode());
    // After DELETE the session id is unknown, so an action on it answers 404 with the id in the
    // error text.
    HttpResponse<String> gone = send("POST", "/" + android + "/back", null);
    assertEquals(404, gone.statusCode());
    assertEquals("Driver for session id " + android + " not found", read(gone).get("error").asText());
    // Opening on a device id the container does not hold answers 404.
    assertEquals(404, send("POST", "?deviceId=not-attached", "{}").statusCode());
  }

  @Test
  void pageSourceAsTreeRawAndScreenshots() throws Exception {
    String id = open(ANDROID, "DISABLE");
    JsonNode root = read(send("GET", "/" + id + "/page_source/elements", null));
    // The button is the second child of the root's first child in android.json. Its text, bounds
    // and enabled flag come from the fixture, and a native element carries no webViewName.
    JsonNode button = root.get("childElements").get(0).get("childElements").get(1);
    assertEquals(BUTTON, button.get("xpath").asText());
    assertEquals("Login", button.get("text").asText());
    assertEquals(400, button.get("y1").asInt());
    assertEquals(1040, button.get("x2").asInt());
    assertTrue(button.get("enabled").asBoolean() && !button.has("webViewName"));
    // Asking with a web-view context and a window title returns that window's HTML tree, marked
    // with the context name.
    JsonNode page = read(send("GET", "/" + id + "/page_source/elements_with_context?contextName=" + WEBVIEW
        + "&windowHandleTitle=Help", null));
    assertEquals("/html/body[1]/p[1]", page.get("childElements").get(1).get("childElements").get(0).get("xpath").asText());
    assertEquals(WEBVIEW, page.get("webViewName").asText());
    assertTrue(send("GET", "/" + id + "/page_source", null).body().contains("com.example.shop:id/login"));
    // The compressed full screenshot comes back as a JPEG data URL with a space after the comma,
    // while the element screenshot is checked without that prefix.
    assertTrue(read(send("GET", "/" + id + "/screenshot?compress=true", null)).get("screenshot").asText()
        .startsWith("data:image/jpg;base64, "));
    assertTrue(read(send("POST", "/" + id + "/element_screenshot", "{\"xpath\":\"" + BUTTON + "\"}"))
        .get("screenshot").asText().startsWith("iVBOR"));
  }

  @Test
  void tapSwipeTypeAndClearAnElementThatIsMissingAnswersTheAppiumError() throws Exception {
    String id = open(ANDROID, "DISABLE");
    assertEquals(200, send("POST", "/" + id + "/tap", "{\"x\":10,\"y\":20}").statusCode());
    // A swipe takes its start and end points as a two-element JSON array.
    assertEquals(200, send("POST", "/" + id + "/swipe", "[{\"x\":500,\"y\":1500},{\"x\":500,\"y\":500}]").statusCode());
    assertEquals(200, send("POST", "/" + id + "/tap_element", "{\"xpath\":\"" + BUTTON + "\"}").statusCode());
    // Keys go in the query string while the target xpath goes in the body. The stub's device state
    // then holds the typed text, escaped inside its JSON.
    assertEquals(200, send("POST", "/" + id + "/send_keys?keys=alice", "{\"xpath\":\"" + EDIT + "\"}").statusCode());
    assertTrue(appium("GET", "/_stub/device").contains("text=\\\"alice\\\""));
    assertEquals(200, send("POST", "/" + id + "/clear_element", "{\"xpath\":\"" + EDIT + "\"}").statusCode());
    // At least one of these actions reached the stub as an /actions command.
    assertTrue(appium("GET", "/_stub/records").contains("/actions"));

    // A missing element answers 500 with ELEMENT_NOT_FOUND and a message naming the action. Under
    // appiumError it gives the driver class and the failed findElement command.
    HttpResponse<String> missing = send("POST", "/" + id + "/tap_element", "{\"xpath\":\"//Nope\"}");
    assertEquals(500, missing.statusCode());
    JsonNode error = read(missing);
    assertEquals("ELEMENT_NOT_FOUND", error.get("code").asText());
    assertTrue(error.get("error").asText().startsWith("Failed to tap on element"));
    assertEquals("io.appium.java_client.android.AndroidDriver", error.get("appiumError").get("driverInfo").asText());
    assertTrue(error.get("appiumError").get("command").asText().contains("findElement"));
  }

  @Test
  void findElementsThenActOnOneByIndex() throws Exception {
    String id = open(ANDROID, "DISABLE");
    // The CLASS_NAME search returns both buttons in document order, Login then Help.
    JsonNode found = read(send("POST", "/" + id + "/find_elements",
        "{\"locatorType\":\"CLASS_NAME\",\"byValue\":\"android.widget.Button\"}"));
    assertEquals(List.of("Login", "Help"), List.of(found.get(0).get("text").asText(), found.get(1).get("text").asText()));
    // index picks among the matches; index 0 of the accessibility-id search is the user-name
    // field, which then holds bob.
    assertEquals(200, send("POST", "/" + id + "/search_and_send_keys",
        "{\"locatorType\":\"ACCESSIBILITY_ID\",\"byValue\":\"User name\",\"index\":0,\"keys\":\"bob\"}").statusCode());
    assertTrue(appium("GET", "/_stub/device").contains("text=\\\"bob\\\""));
    assertEquals(200, send("POST", "/" + id + "/search_and_tap",
        "{\"locatorType\":\"ID\",\"byValue\":\"com.example.shop:id/user\",\"index\":0}").statusCode());
    // Only indexes 0 and 1 exist for buttons, so index 2 reports ELEMENT_NOT_FOUND instead of
    // acting on anything.
    JsonNode beyond = read(send("POST", "/" + id + "/search_and_tap",
        "{\"locatorType\":\"CLASS_NAME\",\"byValue\":\"android.widget.Button\",\"index\":2}"));
    assertEquals("ELEMENT_NOT_FOUND", beyond.get("code").asText());
    // coordinates is an x,y pair such as 300,400; text that is not numbers gives
    // INVALID_TEST_DATA.
    assertEquals(200, send("POST", "/" + id + "/double_tap?coordinates=300,400", null).statusCode());
    assertEquals("INVALID_TEST_DATA", read(send("POST", "/" + id + "/double_tap?coordinates=here", null)).get("code").asText());
  }

  @Test
  void uniqueXpathPredicateAndClassChain() throws Exception {
    String android = open(ANDROID, "DISABLE");
    // For the Android button, the resource id alone is chosen over the text and the absolute
    // xpath.
    assertEquals("//android.widget.Button[@resource-id='com.example.shop:id/login']",
        read(send("POST", "/" + android + "/unique_xpath", "{\"type\":\"android.widget.Button\",\"text\":\"Login\","
            + "\"resourceId\":\"com.example.shop:id/login\",\"xpath\":\"" + BUTTON + "\"}")).get("xpath").asText());
    device("ios.json");
    String ios = open(IOS, "DISABLE");
    String login = "{\"type\":\"XCUIElementTypeButton\",\"name\":\"Login\",\"label\":\"Login\",\"x1\":20,\"y1\":200}";
    // The predicate joins type, name and label with AND; the class chain for the same element
    // starts with the type.
    JsonNode predicate = read(send("POST", "/" + ios + "/unique_predicate_string", login));
    assertEquals("type == \"XCUIElementTypeButton\" AND name == \"Login\" AND label == \"Login\"",
        predicate.get("iosPredicateString").asText());
    assertTrue(predicate.get("iosClassChain").asText().startsWith("**/XCUIElementTypeButton[`type =="));
    String help = "{\"type\":\"XCUIElementTypeButton\",\"name\":\"Help\",\"label\":\"Help\",\"x1\":20,\"y1\":500}";
    // The class chain for Help filters on name and label and ends in the index [2].
    assertEquals("**/XCUIElementTypeButton[`name == \"Help\" AND label == \"Help\"`][2]",
        read(send("POST", "/" + ios + "/unique_class_chain", help)).get("iosClassChain").asText());
  }

  @Test
  void backHomeKeyboardAndOrientation() throws Exception {
    String id = open(ANDROID, "DISABLE");
    // The action name is passed as the assertion message, so a failure names the step.
    for (String action : List.of("back", "home", "hide_keyboard")) {
      assertEquals(200, send("POST", "/" + id + "/" + action, null).statusCode(), action);
    }
    String records = appium("GET", "/_stub/records");
    // The three actions show up in the records as /back, a mobile: pressKey call and a mobile:
    // hideKeyboard call.
    assertTrue(records.contains("/back") && records.contains("mobile: pressKey") && records.contains("mobile: hideKeyboard"));
    assertEquals("PORTRAIT", read(send("GET", "/" + id + "/orientation", null)).get("orientation").asText());
    // change_orientation takes no target; from portrait it moves to landscape.
    assertEquals(200, send("POST", "/" + id + "/change_orientation", null).statusCode());
    assertEquals("LANDSCAPE", read(send("GET", "/" + id + "/orientation", null)).get("orientation").asText());
  }

  @Test
  void webViewsAndWindowHandles() throws Exception {
    String id = open(ANDROID, "DISABLE");
    assertEquals(WEBVIEW, read(send("GET", "/" + id + "/web_views", null)).get(0).get("name").asText());
    JsonNode windows = read(send("GET", "/" + id + "/window_handles", null)).get(0);
    // The first web view lists its window titles in order. Index 1 then selects the Help window,
    // whose page holds Ask us.
    assertEquals("[\"Shop\",\"Help\"]", windows.get("titles").toString());
    assertEquals(200, send("POST", "/" + id + "/switch_to_window_handle?index=1&contextName=" + WEBVIEW, null).statusCode());
    assertTrue(send("GET", "/" + id + "/page_source", null).body().contains("Ask us"));
    assertEquals(200, send("POST", "/" + id + "/switch_to_context?name=NATIVE_APP", null).statusCode());
    // Switching to a context the device does not offer answers CONTEXT_NOT_FOUND.
    assertEquals("CONTEXT_NOT_FOUND", read(send("POST", "/" + id + "/switch_to_context?name=WEBVIEW_x", null)).get("code").asText());
  }

  @Test
  void installOpenAppsAndScanAnImage() throws Exception {
    String id = open(ANDROID, "DISABLE");
    // install() polls until the status leaves IN_PROGRESS; on success the stub's state lists the
    // package.
    assertEquals("COMPLETED", install(id));
    assertTrue(appium("GET", "/_stub/device").contains("\"com.example.notes\""));
    // Patching the stub to fail installs with a message turns the next install into FAILED.
    appium("PATCH", "/_stub/device", "{\"installFails\":\"Bad APK\"}");
    assertEquals("FAILED", install(id));
    // Opening by package and activity moves the stub's current activity to .Main; a bundle id the
    // device lacks answers 500.
    assertEquals(200, send("POST", "/" + id + "/open_app?packageName=com.example.notes&activityName=.Main", null).statusCode());
    assertTrue(appium("GET", "/_stub/device").contains("\"currentActivity\":\".Main\""));
    assertEquals(500, send("POST", "/" + id + "/open_app?bundleId=com.example.none", null).statusCode());
    // The lab type in the query and the one in the body differ. The stub ends up with the image id
    // from uploadVersion as an injection setting.
    assertEquals(200, send("POST", "/" + id + "/scan_image?labType=LambdaTest", "{\"labType\":\"DraralioLab\","
        + "\"uploadVersion\":{\"draralioLambdatestAppId\":\"lt://IMG1\"}}").statusCode());
    assertTrue(appium("GET", "/_stub/device").contains("lambda-image-injection=lt://IMG1"));
  }

  @Test
  void windowsSessionFindsActsAndSwitchesApplication() throws Exception {
    // Windows sessions reach the stub through this system property, which stays set for the rest
    // of the run.
    System.setProperty("TS_WAD_SERVER_URL", appiumServer.getUrl());
    device("windows.json");
    // Windows sessions open at /windows with the app in the body, not through open().
    String id = read(send("POST", "/windows", "{\"app\":\"Root\"}")).get("sessionId").asText();
    JsonNode close = read(send("POST", "/" + id + "/find_elements", "{\"locatorType\":\"NAME\",\"byValue\":\"Close\"}")).get(0);
    assertEquals("Button", close.get("type").asText());
    assertEquals(200, send("POST", "/" + id + "/send_keys?keys=hi", "{\"xpath\":\"/Pane/Window[1]/Edit[1]\"}").statusCode());
    assertTrue(appium("GET", "/_stub/device").contains("value=\\\"hi\\\""));
    assertEquals(200, send("POST", "/" + id + "/tap_element", "{\"xpath\":\"/Pane/Window[1]/Button[1]\"}").statusCode());
    // A button index the Windows fixture lacks answers 500.
    assertEquals(500, send("POST", "/" + id + "/tap_element", "{\"xpath\":\"/Pane/Window[1]/Button[9]\"}").statusCode());
    assertEquals("[\"Notepad\",\"Calculator\"]", send("GET", "/" + id + "/applications", null).body());
    assertEquals(200, send("POST", "/" + id + "/switch_application", "{\"applicationName\":\"Calculator\"}").statusCode());
    // The records show the appTopLevelWindow capability set after switching to Calculator.
    assertTrue(appium("GET", "/_stub/records").contains("appium:appTopLevelWindow\\\": \\\"200a2"));
  }

  @Test
  void aRecordedTapReachesTheBrowserAgent() throws Exception {
    // A thread-safe list, because the server's handling thread adds to it while the test thread
    // reads it.
    List<String> events = new CopyOnWriteArrayList<>();
    HttpServer browserAgent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    browserAgent.createContext("/captured-event", exchange -> {
      events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    browserAgent.start();
    // The base URL is swapped on the shared config bean and put back in finally, so other tests
    // keep the original.
    String before = agentConfig.getAttoBrowserBaseUrl();
    agentConfig.setAttoBrowserBaseUrl("http://127.0.0.1:" + browserAgent.getAddress().getPort());
    try {
      String id = open(ANDROID, "DISABLE");
      // Only the tap carrying attoTaskId is passed on, so two taps yield one event. The count is
      // checked at once, so the event must have arrived by the time the tap answers.
      assertEquals(200, send("POST", "/" + id + "/tap?attoTaskId=task-7", "{\"x\":5,\"y\":6}").statusCode());
      assertEquals(200, send("POST", "/" + id + "/tap", "{\"x\":7,\"y\":8}").statusCode());
      assertEquals(1, events.size());
      JsonNode event = json.readTree(events.get(0));
      // The event carries the task id and a tap action described with its coordinates, 5 and 6.
      assertEquals("task-7", event.get("task_uuid").asText());
      assertEquals("Tap at coordinates (5, 6)", event.get("value").get("action_text").asText());
      assertEquals("tap", event.get("value").get("user_actions").get(0).get("user_action").asText());
    } finally {
      agentConfig.setAttoBrowserBaseUrl(before);
      browserAgent.stop(0);
    }
  }

  @Test
  void aiToolActionsRunThroughTheToolExecutor() throws Exception {
    String id = open(ANDROID, "DISABLE");
    // ai() posts to /ai_action. The reply holds the tool's text result, a success flag and the
    // element tree for the prompt.
    JsonNode tapped = ai(id, "tap_element_by_index", "{\"locatorType\":\"ID\",\"locatorValue\":\"com.example.shop:id/login\","
        + "\"elementName\":\"Login\"}");
    assertEquals("Tapped element Login", tapped.get("toolResult").asText());
    assertTrue(tapped.get("success").asBoolean() && tapped.get("promptElementTree").has("childElements"));
    JsonNode typed = ai(id, "input_text", "{\"locatorType\":\"ACCESSIBILITY_ID\",\"locatorValue\":\"User name\",\"text\":\"carol\"}");
    assertEquals("Typed 'carol' into element User name", typed.get("toolResult").asText());
    // pageSourceForSave is the page after the action, so it shows the typed text.
    assertTrue(typed.get("pageSourceForSave").asText().contains("text=\"carol\""));
    JsonNode noY = ai(id, "tap_at_coordinates", "{\"x\":10}");
    // A tap with only x fails with this message and success false.
    assertEquals("x and y coordinates are required.", noY.get("toolResult").asText());
    assertTrue(!noY.get("success").asBoolean());
    // A secret in the text is not told back; a tap or clear that found nothing reports no success.
    assertTrue(ai(id, "input_text", "{\"locatorType\":\"ACCESSIBILITY_ID\",\"locatorValue\":\"User name\","
        + "\"text\":\"<secret>pw-1</secret>\"}").get("toolResult").asText().startsWith("Typed '[REDACTED]' into element "));
    // Both actions must report failure for an id the page lacks.
    for (String action : List.of("tap_element_by_index", "clear_input")) {
      JsonNode missing = ai(id, action, "{\"locatorType\":\"ID\",\"locatorValue\":\"com.example.shop:id/none\"}");
      assertTrue(!missing.get("success").asBoolean(), missing.get("toolResult").asText());
    }
    // An absence that could not be searched for is not a pass.
    ToolCall absent = new ToolCall();
    absent.setName("assert_element_not_exists");
    absent.setArguments(Map.of("text", "Logout"));
    // Run straight on the executor with a session id that does not exist. The not-exists check
    // cannot search, so it returns a result starting FAIL: instead of passing.
    assertTrue(toolExecutor.execute("no-such-session", Platform.Android, absent, new AIStepResult()).startsWith("FAIL:"));
  }

  @Test
  void inspectionLogIsPagedDumpedAndGetsFailures() throws Exception {
    // ENABLE turns on the inspection log for this session. One tap and one failing tap then add
    // entries after the start message.
    String id = open(ANDROID, "ENABLE");
    send("POST", "/" + id + "/tap", "{\"x\":1,\"y\":1}");
    send("POST", "/" + id + "/tap_element", "{\"xpath\":\"//Nope\"}");
    JsonNode page = read(send("GET", "/" + id + "/inspection_logs?limit=2", null));
    assertEquals("Mobile Inspection Logging has started now", page.get("logs").get(0).get("message").asText());
    // With limit 2 the first page starts with the logging-started entry, reports next offset 3 and
    // says more items remain.
    assertEquals(3, page.get("nextOffset").asInt());
    assertTrue(page.get("hasMoreItems").asBoolean());
    // The full dump is uploaded, then fetched back through the presigned URL the agent returns.
    String url = read(send("GET", "/" + id + "/inspection_logs/full_dump?tenantId=tenant_1", null)).get("preSignedUrl").asText();
    String dump = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(dump.contains("Finished the action : Tap in "), dump);
    // The failure report reaches the cloud in the background, so this polls up to 50 times 100 ms
    // apart, about 5 seconds.
    for (int i = 0; i < 50 && !cloud.records("/api/agents/mobile_inspections/failures").contains(id); i++) {
      Thread.sleep(100);
    }
    assertTrue(cloud.records("/api/agents/mobile_inspections/failures").contains(id));
    // A page large enough for every entry includes the error entry added for the failed tap.
    assertTrue(send("GET", "/" + id + "/inspection_logs?limit=100", null).body().contains("Mobile Inspection has an error"));
  }

  /** Needs a Redis server at -DredisUrl (default localhost:6379); .ci/run starts one. */
  @Test
  void aCloudAgentKeepsTheInspectionLogInRedis() throws Exception {
    // This agent type keeps the log in Redis; the finally block puts back HYBRID for the other
    // tests.
    agentConfig.setAgentType(AgentType.DRARALIO);
    try {
      String id = open(ANDROID, "ENABLE");
      send("POST", "/" + id + "/back", null);
      // fetchOld with limit 1 returns the latest entry, here the back action. Its trailing
      // duration, such as 12ms, is stripped before comparing.
      JsonNode last = read(send("GET", "/" + id + "/inspection_logs?limit=1&fetchOld=true", null));
      assertEquals("Finished the action : Navigate back in ", last.get("logs").get(0).get("message").asText()
          .replaceAll("\\d+ms$", ""));
      assertTrue(last.get("hasMoreItems").asBoolean());
      assertEquals(204, send("DELETE", "/" + id, null).statusCode());
      // Ending the session leaves no log entries for it.
      assertEquals(0, read(send("GET", "/" + id + "/inspection_logs", null)).get("logs").size());
    } finally {
      agentConfig.setAgentType(AgentType.HYBRID);
    }
  }

  // ---- helpers -------------------------------------------------------------------------------

  private String open(String deviceId, String inspectionLog) throws Exception {
    // A path starting with ? hits the driver_sessions root itself; the response body becomes the
    // failure message if the status is not 200.
    HttpResponse<String> opened = send("POST", "?deviceId=" + deviceId + "&inspectionLog=" + inspectionLog, "{}");
    assertEquals(200, opened.statusCode(), opened.body());
    return read(opened).get("sessionId").asText();
  }

  private String install(String id) throws Exception {
    String started = read(send("POST", "/" + id + "/install_app", "{\"appDownloadUrl\":\"" + cloud.url
        + "/storage/apps/com.example.notes.apk\",\"executionLab\":\"Hybrid\",\"applicationType\":\"AndroidNative\"}"))
        .get("appInstallSessionId").asText();
    // Polls up to 50 times, 100 ms apart, and returns the last status seen, which can still be
    // IN_PROGRESS after about 5 seconds.
    String status = "IN_PROGRESS";
    for (int i = 0; i < 50 && status.equals("IN_PROGRESS"); i++) {
      Thread.sleep(100);
      status = read(send("GET", "/" + id + "/install_app/" + started, null)).get("installStatus").asText();
    }
    return status;
  }

  private JsonNode ai(String id, String action, String arguments) throws Exception {
    // arguments is pasted in as raw JSON, so callers must pass a valid JSON object.
    return read(send("POST", "/ai_action", "{\"sessionId\":\"" + id + "\",\"platform\":\"Android\",\"action\":\""
        + action + "\",\"arguments\":" + arguments + "}"));
  }

  private void device(String name) throws Exception {
    // Resolved against the working directory, so tests must run from the module root.
    Path file = Path.of("src/test/resources/inspection", name);
    appium("PUT", "/_stub/device", Files.readString(file));
  }

  private String appium(String method, String path) throws Exception {
    return appium(method, path, null);
  }

  /**
   * Talks to the stub directly, bypassing the agent, to use its _stub control endpoints.
   */
  private String appium(String method, String path, String body) throws Exception {
    return http.send(request(appiumServer.getUrl() + path, method, body), HttpResponse.BodyHandlers.ofString()).body();
  }

  private HttpResponse<String> send(String method, String path, String body) throws Exception {
    // Every agent call goes under /api/v2/driver_sessions, with path carrying the rest, query
    // included.
    return http.send(request("http://localhost:" + port + "/api/v2/driver_sessions" + path, method, body),
        HttpResponse.BodyHandlers.ofString());
  }

  private static HttpRequest request(String url, String method, String body) {
    // Always sends a JSON content type; a null body sends no body.
    return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build();
  }

  /**
   * Parses any body as JSON, so an answer that is not JSON makes the test throw.
   */
  private JsonNode read(HttpResponse<String> response) throws Exception {
    return json.readTree(response.body());
  }
}
