/*
 * Maps each REST call under /api/v2/driver_sessions onto the DriverSessionCommand that the factory
 * picks for the path's session id, so the same endpoints serve Android, iOS and Windows sessions.
 * Nearly every action resolves that command first, so an unknown id is turned into a 404 by the
 * local handler before any action runs. Calls that depend on the platform fill a missing one from
 * the type of the driver held in SessionContainer's session map. The same container keeps the app
 * install statuses that installApp writes and installStatus reads. Actions that change the screen
 * pass the same arguments to RecordingService only after the command has returned.
 */
package com.draralio.agent.controllers.v2;

import com.draralio.agent.annotation.MobileTimeIt;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.APIErrorDTO;
import com.draralio.agent.dto.AppInstallResponseDTO;
import com.draralio.agent.dto.LocatorValuesDTO;
import com.draralio.agent.dto.MobileAiCommandRequest;
import com.draralio.agent.dto.MobileAiExecuteResult;
import com.draralio.agent.dto.MobileElementDTO;
import com.draralio.agent.dto.MobileInspectionLogDTO;
import com.draralio.agent.enums.MobileInspectionLogSettingEnum;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.exception.AppiumSessionException;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.factory.DriverSessionCommandFactory;
import com.draralio.agent.factory.MobileInspectionLogServiceFactory;
import com.draralio.agent.mappers.MobileElementMapper;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DriverSessionCommand;
import com.draralio.agent.mobile.MobileDriverSessionCommand;
import com.draralio.agent.mobile.SessionContainer;
import com.draralio.agent.request.DriverSessionActionRequest;
import com.draralio.agent.request.InstallAppRequest;
import com.draralio.agent.request.ScanImageRequest;
import com.draralio.agent.request.TapPoint;
import com.draralio.agent.services.DriverSessionsService;
import com.draralio.agent.services.MobileAiCommandService;
import com.draralio.agent.services.MobileInspectionLogService;
import com.draralio.agent.services.RecordingService;
import com.draralio.agent.utils.ToolLocatorHelper;
import com.draralio.agent.windows.WinAppDriverServer;
import com.draralio.testengine.entity.DraralioLabType;
import com.draralio.testengine.entity.InstallStatus;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.entity.PreSignedUrlResponseEntity;
import com.draralio.testengine.exceptions.DraralioDriverSessionNotFoundException;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The mobile (and Windows) inspector and recorder: opens and ends driver sessions and runs one
 * action per call on them. Failed actions answer 500 with the Appium error's parts
 * (MobileInspectionExceptionHandler); an unknown session answers 404. A call that carries the
 * browser agent's task id (attoTaskId) also records its action there.
 */
@Log4j2
@RestController
@RequestMapping("/api/v2/driver_sessions")
public class DriverSessionActionsController {
  private final DriverSessionsService driverSessionsService;
  private final DriverSessionCommandFactory driverSessionCommandFactory;
  /**
   * Used only for the raw page source, which is read through it rather than through the
   * per-session command.
   */
  private final MobileDriverSessionCommand mobileDriverSessionCommand;
  /**
   * Shared store of live drivers keyed by session id and of install statuses keyed by install id;
   * this controller both reads and adds entries in each.
   */
  private final SessionContainer sessionContainer;
  private final MobileElementMapper mobileElementMapper;
  /**
   * Receives each screen-changing action after it has run, together with the optional attoTaskId,
   * which is null when the caller sent none.
   */
  private final RecordingService recordingService;
  private final MobileAiCommandService mobileAiCommandService;
  private final MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory;
  private final AgentConfig agentConfig;
  private final AppiumService appiumService;
  /**
   * Supplies the Windows driver server's URL, used only by switchApplication.
   */
  private final WinAppDriverServer winAppDriverServer;

  public DriverSessionActionsController(DriverSessionsService driverSessionsService,
                                        DriverSessionCommandFactory driverSessionCommandFactory,
                                        MobileDriverSessionCommand mobileDriverSessionCommand,
                                        SessionContainer sessionContainer, MobileElementMapper mobileElementMapper,
                                        RecordingService recordingService,
                                        MobileAiCommandService mobileAiCommandService,
                                        MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory,
                                        AgentConfig agentConfig, AppiumService appiumService,
                                        WinAppDriverServer winAppDriverServer) {
    this.driverSessionsService = driverSessionsService;
    this.driverSessionCommandFactory = driverSessionCommandFactory;
    this.mobileDriverSessionCommand = mobileDriverSessionCommand;
    this.sessionContainer = sessionContainer;
    this.mobileElementMapper = mobileElementMapper;
    this.recordingService = recordingService;
    this.mobileAiCommandService = mobileAiCommandService;
    this.mobileInspectionLogServiceFactory = mobileInspectionLogServiceFactory;
    this.agentConfig = agentConfig;
    this.appiumService = appiumService;
    this.winAppDriverServer = winAppDriverServer;
  }

  // ---- sessions ------------------------------------------------------------------------------

  /**
   * Opens an Appium session on an attached device; the body, if any, holds extra capabilities.
   */
  @PostMapping
  public Map<String, String> openSession(@RequestParam String deviceId,
                                         @RequestParam(defaultValue = "DISABLE") MobileInspectionLogSettingEnum inspectionLog,
                                         @RequestBody(required = false) Map<String, Object> capabilities)
      throws DraralioException, AppiumSessionException {
    // Only ENABLE turns the inspection log on, and DISABLE is used when the parameter is absent.
    // The capabilities map is null when no body was posted. The returned id is the key that every
    // later /{sessionId} path uses.
    String sessionId = driverSessionsService.openMobileSession(deviceId, capabilities,
        inspectionLog == MobileInspectionLogSettingEnum.ENABLE);
    return Map.of("sessionId", sessionId);
  }

  /**
   * Opens a WinAppDriver session; the body holds its capabilities (app, appTopLevelWindow...).
   */
  @PostMapping("/windows")
  public Map<String, String> openWindowsSession(
      @RequestParam(defaultValue = "DISABLE") MobileInspectionLogSettingEnum inspectionLog,
      @RequestBody Map<String, Object> capabilities) throws AppiumSessionException {
    // Unlike openSession, a body is required here because the capabilities name the app or window
    // to attach to. A failure comes back as AppiumSessionException, which sessionNotOpened turns
    // into a 502.
    String sessionId = driverSessionsService.openWindowsSession(capabilities,
        inspectionLog == MobileInspectionLogSettingEnum.ENABLE);
    return Map.of("sessionId", sessionId);
  }

  @DeleteMapping("/{sessionId}")
  public ResponseEntity<Void> endSession(@PathVariable String sessionId) throws DraralioDriverSessionNotFoundException {
    // An unknown id raises the not-found exception, so the answer is 404 rather than 204.
    driverSessionsService.endSession(sessionId);
    return ResponseEntity.noContent().build();
  }

  // ---- page source and screenshots -----------------------------------------------------------

  @GetMapping("/{sessionId}/page_source/elements")
  @MobileTimeIt(key = "Page source elements")
  public MobileElementDTO pageSourceElements(@PathVariable String sessionId,
                                             @RequestParam(required = false) Platform platform) throws Exception {
    // The command builds the element tree for the resolved platform, and the mapper turns it into
    // the DTO the inspector shows; platform() fills in a missing platform from the driver type.
    return mobileElementMapper.map(command(sessionId).pageSourceElements(sessionId, platform(sessionId, platform)));
  }

  @GetMapping("/{sessionId}/page_source/elements_without_contexts")
  @MobileTimeIt(key = "Page source elements without contexts")
  public MobileElementDTO pageSourceElementsWithoutContexts(@PathVariable String sessionId,
                                                            @RequestParam(required = false) Platform platform)
      throws Exception {
    // Follows the same path as pageSourceElements, but through the command's variant without
    // contexts.
    return mobileElementMapper.map(
        command(sessionId).pageSourceElementsWithoutContexts(sessionId, platform(sessionId, platform)));
  }

  @GetMapping("/{sessionId}/page_source/elements_with_context")
  @MobileTimeIt(key = "Page source elements of a context")
  public MobileElementDTO pageSourceElementsWithContext(@PathVariable String sessionId,
                                                        @RequestParam(required = false) Platform platform,
                                                        @RequestParam String contextName,
                                                        @RequestParam(required = false) String windowHandleTitle)
      throws Exception {
    // contextName picks the context whose elements are read; windowHandleTitle is optional and is
    // passed on as given, null when absent.
    return mobileElementMapper.map(command(sessionId).pageSourceElementsWithContextsAndHandle(sessionId,
        platform(sessionId, platform), contextName, windowHandleTitle));
  }

  @GetMapping(value = "/{sessionId}/page_source", produces = MediaType.TEXT_PLAIN_VALUE)
  @MobileTimeIt(key = "Raw page source")
  public String pageSource(@PathVariable String sessionId) throws Exception {
    // Called only for its check: an unknown session raises the not-found exception here, before
    // the raw source is read from mobileDriverSessionCommand, whatever the session's platform.
    command(sessionId);
    return mobileDriverSessionCommand.getPageSource(sessionId);
  }

  /**
   * The screen as a data URL; compressed, a small JPEG.
   */
  @GetMapping("/{sessionId}/screenshot")
  @MobileTimeIt(key = "Page screenshot")
  public Map<String, String> screenshot(@PathVariable String sessionId,
                                        @RequestParam(defaultValue = "false") boolean compress) throws Exception {
    // compress is false when the parameter is absent, and the command's string comes back as the
    // only entry of a map under the key screenshot.
    return Map.of("screenshot", command(sessionId).pageScreenshot(sessionId, compress));
  }

  /**
   * The element's PNG, base64.
   */
  @PostMapping("/{sessionId}/element_screenshot")
  @MobileTimeIt(key = "Element screenshot")
  public Map<String, String> elementScreenshot(@PathVariable String sessionId,
                                               @RequestParam(required = false) Platform platform,
                                               @RequestBody MobileElement element) throws Exception {
    // The posted element and the resolved platform go to the command, and the answer uses the same
    // screenshot key as screenshot(), so a client can read both answers the same way.
    return Map.of("screenshot",
        command(sessionId).getElementScreenshort(sessionId, platform(sessionId, platform), element));
  }

  // ---- taps, swipes and typing ---------------------------------------------------------------

  @PostMapping("/{sessionId}/tap")
  @MobileTimeIt(key = "Tap")
  public void tap(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                  @RequestBody TapPoint tapPoint) throws Exception {
    command(sessionId).tap(sessionId, tapPoint);
    // The recorder runs only once the action has returned. If the command throws, nothing is
    // recorded and the exception becomes the error answer. attoTaskId may be null and is passed on
    // unchanged.
    recordingService.recordTapAction(sessionId, attoTaskId, tapPoint);
  }

  @PostMapping("/{sessionId}/swipe")
  @MobileTimeIt(key = "Swipe")
  public void swipe(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                    @RequestBody List<TapPoint> tapPoints) throws Exception {
    // The points are passed in the order they were posted and then recorded as the same list.
    command(sessionId).swipe(sessionId, tapPoints);
    recordingService.recordSwipeAction(sessionId, attoTaskId, tapPoints);
  }

  @PostMapping("/{sessionId}/tap_element")
  @MobileTimeIt(key = "Tap on element")
  public void tapElement(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                         @RequestBody MobileElement element) throws Exception {
    command(sessionId).tapOnElement(sessionId, element);
    recordingService.recordTapElementAction(sessionId, attoTaskId, element);
  }

  @PostMapping("/{sessionId}/send_keys")
  @MobileTimeIt(key = "Send keys")
  public void sendKeys(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                       @RequestParam String keys, @RequestBody MobileElement element) throws Exception {
    // keys arrives as a query parameter so that the element can fill the body; both go to the
    // command and then, unchanged, to the recorder.
    command(sessionId).sendKeys(sessionId, element, keys);
    recordingService.recordSendKeysAction(sessionId, attoTaskId, element, keys);
  }

  @PostMapping("/{sessionId}/clear_element")
  @MobileTimeIt(key = "Clear element")
  public void clearElement(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                           @RequestBody MobileElement element) throws Exception {
    // Follows the same run-then-record pattern as tap, with the element from the body.
    command(sessionId).clearElement(sessionId, element);
    recordingService.recordClearAction(sessionId, attoTaskId, element);
  }

  // ---- finding elements ----------------------------------------------------------------------

  @PostMapping("/{sessionId}/find_elements")
  @MobileTimeIt(key = "Find elements")
  public List<MobileElementDTO> findElements(@PathVariable String sessionId,
                                             @RequestBody DriverSessionActionRequest request) throws Exception {
    DriverSessionCommand command = command(sessionId);
    // Arguments are evaluated left to right: command() can answer 404 first, then the platform is
    // resolved, then criteria() answers 400 when locatorType or byValue is missing. The mapper
    // converts the matches one by one.
    return mobileElementMapper.map(command.findElements(sessionId, platform(sessionId, request.getPlatform()),
        criteria(request)));
  }

  @PostMapping("/{sessionId}/search_and_tap")
  @MobileTimeIt(key = "Find element by index and tap")
  public void searchAndTap(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                           @RequestBody DriverSessionActionRequest request) throws Exception {
    // Checks run in the same order as in findElements. index and webViewName come from the request
    // body and are passed on as given, null included.
    command(sessionId).findElementByIndexAndTap(sessionId, platform(sessionId, request.getPlatform()),
        criteria(request), request.getIndex(), request.getWebViewName());
    // The whole request is recorded, so the recorder sees the same locator, index and web view
    // that the action used.
    recordingService.recordSearchAndTapAction(sessionId, attoTaskId, request);
  }

  @PostMapping("/{sessionId}/search_and_send_keys")
  @MobileTimeIt(key = "Find element by index and send keys")
  public void searchAndSendKeys(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                                @RequestBody DriverSessionActionRequest request) throws Exception {
    // Same as searchAndTap, except that the text to type is also taken from the request body.
    command(sessionId).findElementByIndexAndSendKey(sessionId, platform(sessionId, request.getPlatform()),
        criteria(request), request.getIndex(), request.getKeys(), request.getWebViewName());
    recordingService.recordSearchAndSendKeysAction(sessionId, attoTaskId, request);
  }

  @PostMapping("/{sessionId}/search_and_clear")
  @MobileTimeIt(key = "Find element by index and clear")
  public void searchAndClear(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                             @RequestBody DriverSessionActionRequest request) throws Exception {
    // Same order of checks and the same recording as searchAndTap.
    command(sessionId).findElementByIndexAndClear(sessionId, platform(sessionId, request.getPlatform()),
        criteria(request), request.getIndex(), request.getWebViewName());
    recordingService.recordSearchAndClearAction(sessionId, attoTaskId, request);
  }

  @PostMapping("/{sessionId}/search_and_double_tap")
  @MobileTimeIt(key = "Find element by index and double tap")
  public void searchAndDoubleTap(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId,
                                 @RequestBody DriverSessionActionRequest request) throws Exception {
    // Same order of checks and the same recording as searchAndTap.
    command(sessionId).findElementByIndexAndDoubleTap(sessionId, platform(sessionId, request.getPlatform()),
        criteria(request), request.getIndex(), request.getWebViewName());
    recordingService.recordSearchAndDoubleTapAction(sessionId, attoTaskId, request);
  }

  /**
   * Double-taps the point given as "x,y".
   */
  @PostMapping("/{sessionId}/double_tap")
  @MobileTimeIt(key = "Double tap on coordinates")
  public void doubleTap(@PathVariable String sessionId, @RequestParam String coordinates) throws Exception {
    // The coordinates string reaches the command unparsed, so its "x,y" form is not checked in
    // this method. This action is not recorded.
    command(sessionId).doubleTapOnCoordinates(sessionId, coordinates);
  }

  // ---- locators ------------------------------------------------------------------------------

  @PostMapping("/{sessionId}/unique_xpath")
  @MobileTimeIt(key = "Unique XPath")
  public LocatorValuesDTO uniqueXpath(@PathVariable String sessionId, @RequestParam(required = false) Platform platform,
                                      @RequestBody MobileElement element) throws Exception {
    // The locator endpoints return the command's LocatorValuesDTO as it is, without going through
    // the mapper.
    return command(sessionId).getUniqueXpath(sessionId, platform(sessionId, platform), element);
  }

  @PostMapping("/{sessionId}/unique_predicate_string")
  @MobileTimeIt(key = "Unique predicate string")
  public LocatorValuesDTO uniquePredicateString(@PathVariable String sessionId,
                                                @RequestParam(required = false) Platform platform,
                                                @RequestBody MobileElement element) throws Exception {
    // Uses the same resolved platform as uniqueXpath, so a caller may omit the platform for an
    // Android or iOS session.
    return command(sessionId).getUniquePredicateString(sessionId, platform(sessionId, platform), element);
  }

  @PostMapping("/{sessionId}/unique_class_chain")
  @MobileTimeIt(key = "Unique class chain")
  public LocatorValuesDTO uniqueClassChain(@PathVariable String sessionId,
                                           @RequestParam(required = false) Platform platform,
                                           @RequestBody MobileElement element) throws Exception {
    // Served by the command's getUniqueIOSChain, whatever platform the caller named.
    return command(sessionId).getUniqueIOSChain(sessionId, platform(sessionId, platform), element);
  }

  // ---- device --------------------------------------------------------------------------------

  @PostMapping("/{sessionId}/back")
  @MobileTimeIt(key = "Navigate back")
  public void back(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId)
      throws Exception {
    // Back, home, keyboard, orientation and context switches all follow the tap pattern: run
    // first, then record with only the session and task id.
    command(sessionId).back(sessionId);
    recordingService.recordNavigateBack(sessionId, attoTaskId);
  }

  @PostMapping("/{sessionId}/home")
  @MobileTimeIt(key = "Go to home")
  public void home(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId)
      throws Exception {
    command(sessionId).goToHome(sessionId);
    recordingService.recordGoToHome(sessionId, attoTaskId);
  }

  @PostMapping("/{sessionId}/hide_keyboard")
  @MobileTimeIt(key = "Hide keyboard")
  public void hideKeyboard(@PathVariable String sessionId, @RequestParam(required = false) Platform platform,
                           @RequestParam(required = false) String attoTaskId) throws Exception {
    // The platform is optional: for an Android or iOS session it is taken from the driver, and for
    // a Windows session it resolves to null.
    command(sessionId).hideKeyBoard(sessionId, platform(sessionId, platform));
    recordingService.recordHideKeyboard(sessionId, attoTaskId);
  }

  @PostMapping("/{sessionId}/change_orientation")
  @MobileTimeIt(key = "Change orientation")
  public void changeOrientation(@PathVariable String sessionId, @RequestParam(required = false) String attoTaskId)
      throws Exception {
    // No target orientation is sent; the command alone decides it, and the recorder gets only the
    // session and task id.
    command(sessionId).changeOrientation(sessionId);
    recordingService.recordChangeOrientation(sessionId, attoTaskId);
  }

  @GetMapping("/{sessionId}/orientation")
  @MobileTimeIt(key = "Get orientation")
  public Map<String, Object> orientation(@PathVariable String sessionId) throws Exception {
    // String.valueOf turns whatever the command answers into text, a null answer included, which
    // becomes "null". Map.of does not accept null values, so a raw null here would fail.
    return Map.of("orientation", String.valueOf(command(sessionId).getOrientation(sessionId)));
  }

  // ---- contexts and windows ------------------------------------------------------------------

  @GetMapping("/{sessionId}/web_views")
  @MobileTimeIt(key = "List web views")
  public Set<WebViewContext> webViews(@PathVariable String sessionId) throws Exception {
    // The command's set is returned unchanged; Spring serialises it as a JSON array.
    return command(sessionId).findAllWebViews(sessionId);
  }

  @GetMapping("/{sessionId}/window_handles")
  @MobileTimeIt(key = "List window handles")
  public List<WebViewWindowHandles> windowHandles(@PathVariable String sessionId) throws Exception {
    // The command's list is returned unchanged, in the order the command gives it.
    return command(sessionId).findAllWindowHandles(sessionId);
  }

  /**
   * Switches to a web view, or back with NATIVE_APP.
   */
  @PostMapping("/{sessionId}/switch_to_context")
  @MobileTimeIt(key = "Switch to context")
  public void switchToContext(@PathVariable String sessionId, @RequestParam String name,
                              @RequestParam(required = false) String attoTaskId) throws Exception {
    // name goes to the command as given, NATIVE_APP included, and the same name is recorded.
    command(sessionId).switchToWebview(sessionId, name);
    recordingService.recordSwitchToContext(sessionId, attoTaskId, name);
  }

  /**
   * Switches to the window at the index (0-based) of the web view context.
   */
  @PostMapping("/{sessionId}/switch_to_window_handle")
  @MobileTimeIt(key = "Switch to window handle")
  public void switchToWindowHandle(@PathVariable String sessionId, @RequestParam String index,
                                   @RequestParam String contextName,
                                   @RequestParam(required = false) String attoTaskId) throws Exception {
    // index stays the String that was posted; it is not parsed in this method.
    command(sessionId).SwitchToWindowHandle(sessionId, index, contextName);
    recordingService.recordSwitchToWindowHandle(sessionId, attoTaskId, index, contextName);
  }

  // ---- apps ----------------------------------------------------------------------------------

  /**
   * Starts the install and answers its id at once; poll GET install_app/{installId} until
   * COMPLETED or FAILED.
   */
  @PostMapping("/{sessionId}/install_app")
  @MobileTimeIt(key = "Install app")
  public AppInstallResponseDTO installApp(@PathVariable String sessionId, @RequestBody InstallAppRequest request)
      throws Exception {
    // Resolving the command first means an unknown session answers 404 before any status entry is
    // created.
    DriverSessionCommand command = command(sessionId);
    AppInstallResponseDTO status = new AppInstallResponseDTO();
    // A random UUID keys the status, so each call gets its own entry, even for the same app.
    status.setAppInstallSessionId(UUID.randomUUID().toString());
    status.setInstallStatus(InstallStatus.IN_PROGRESS);
    // The entry is stored before the install starts, so a poll that arrives right after the answer
    // finds IN_PROGRESS. The command receives the id along with the request.
    sessionContainer.getAppInstallStatusMap().put(status.getAppInstallSessionId(), status);
    try {
      command.installApp(sessionId, request, status.getAppInstallSessionId());
    } catch (RuntimeException e) {
      // Not started (Windows has no app install), so nothing will ever end this install.
      sessionContainer.getAppInstallStatusMap().remove(status.getAppInstallSessionId());
      // Rethrown after the entry is removed, so the caller gets the error instead of an id that
      // resolves to nothing.
      throw e;
    }
    // Returned as soon as the command returns, so the body still reads IN_PROGRESS.
    return status;
  }

  @GetMapping("/{sessionId}/install_app/{installId}")
  public ResponseEntity<AppInstallResponseDTO> installStatus(@PathVariable String sessionId,
                                                             @PathVariable String installId) {
    // Only installId keys the lookup; the path's sessionId is not used in it. An id never issued,
    // or one removed after a failed start, answers 404. This read is not timed.
    AppInstallResponseDTO status = sessionContainer.getAppInstallStatusMap().get(installId);
    return status == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(status);
  }

  /**
   * Opens an app by bundle id, or by package (and activity, Android).
   */
  @PostMapping("/{sessionId}/open_app")
  @MobileTimeIt(key = "Open app")
  public void openApp(@PathVariable String sessionId, @RequestParam(required = false) String packageName,
                      @RequestParam(required = false) String activityName,
                      @RequestParam(required = false) String bundleId) throws Exception {
    // All three are optional and passed as given, null when absent; this method checks no
    // combination of them.
    command(sessionId).openApp(sessionId, packageName, activityName, bundleId);
  }

  @PostMapping("/{sessionId}/scan_image")
  @MobileTimeIt(key = "Scan image")
  public void scanImage(@PathVariable String sessionId, @RequestParam(required = false) DraralioLabType labType,
                        @RequestBody ScanImageRequest request) throws Exception {
    // labType is optional and is passed as null when absent.
    command(sessionId).scanImage(sessionId, labType, request);
  }

  // ---- Windows applications ------------------------------------------------------------------

  @GetMapping("/{sessionId}/applications")
  @MobileTimeIt(key = "Find all opened applications")
  public List<String> applications(@PathVariable String sessionId) throws Exception {
    // The command's list of window names is returned unchanged.
    return command(sessionId).findAllOpenedApplications(sessionId);
  }

  /**
   * Opens a session on the named application's window and answers its id; the session the call
   * was made on stays open.
   */
  @PostMapping("/{sessionId}/switch_application")
  @MobileTimeIt(key = "Switch to application")
  public Map<String, String> switchApplication(@PathVariable String sessionId,
                                               @RequestBody DriverSessionActionRequest request) throws Exception {
    DriverSessionCommand command = command(sessionId);
    // appiumUrl() gives null when AppiumService cannot produce a URL, and url() gives null when
    // the Windows server reports none, so the command may receive null for either.
    RemoteWebDriver driver = command.switchToApplicationWithName(sessionId, request.getApplicationName(),
        appiumUrl(), url(winAppDriverServer.getServerURL()));
    // The new driver is registered under its own session id. Later calls reach the new window with
    // that id, while the old id keeps its driver.
    String newSessionId = driver.getSessionId().toString();
    sessionContainer.getSessionMap().put(newSessionId, driver);
    return Map.of("sessionId", newSessionId);
  }

  // ---- AI tool actions -----------------------------------------------------------------------

  @PostMapping("/ai_action")
  public ResponseEntity<Object> aiAction(@RequestBody MobileAiCommandRequest request) throws Exception {
    // Called only to check the session named in the body, so an unknown session answers 404 before
    // the service runs.
    command(request.getSessionId());
    MobileAiExecuteResult result = mobileAiCommandService.execute(request);
    // The error is checked first: a result holding an error answers 400 with it as the body,
    // otherwise 200 with the success value.
    return result.error() != null ? ResponseEntity.badRequest().body(result.error())
        : ResponseEntity.ok(result.success());
  }

  // ---- inspection log ------------------------------------------------------------------------

  /**
   * A page of the session's inspection log, from the offset (a 1-based line id) forward, or
   * backward with fetchOld.
   */
  @GetMapping("/{sessionId}/inspection_logs")
  public MobileInspectionLogDTO inspectionLogs(@PathVariable String sessionId,
                                               @RequestParam(required = false) Long offset,
                                               @RequestParam(defaultValue = "50") int limit,
                                               @RequestParam(defaultValue = "false") boolean fetchOld) {
    // Neither timed nor checked through command(); the log service of this agent's type answers
    // for the id directly. offset may be null, and limit is 50 when absent.
    return inspectionLogService().fetchLogs(sessionId, offset, limit, fetchOld);
  }

  /**
   * Uploads the whole log to the tenant's storage and answers a URL to read it.
   */
  @GetMapping("/{sessionId}/inspection_logs/full_dump")
  public PreSignedUrlResponseEntity inspectionLogDump(@PathVariable String sessionId, @RequestParam String tenantId) {
    // tenantId is required and goes with the session id to the log service, whose presigned URL
    // entity is returned as it is.
    return inspectionLogService().getMobileInspectionLogsFullDumpPresignedUrl(sessionId, tenantId);
  }

  // ---- errors --------------------------------------------------------------------------------

  @ExceptionHandler(DraralioDriverSessionNotFoundException.class)
  public ResponseEntity<APIErrorDTO> sessionNotFound(DraralioDriverSessionNotFoundException e) {
    // These handlers cover only this controller's methods, so a missing session answers 404 with
    // the exception's message in APIErrorDTO.
    return error(HttpStatus.NOT_FOUND, e.getMessage());
  }

  /**
   * A device that is not attached, or a session its server would not open.
   */
  @ExceptionHandler({DraralioException.class, AppiumSessionException.class})
  public ResponseEntity<APIErrorDTO> sessionNotOpened(Exception e) {
    // A DraralioException answers 404 and an AppiumSessionException 502, each with its message as
    // the body.
    return error(e instanceof DraralioException ? HttpStatus.NOT_FOUND : HttpStatus.BAD_GATEWAY, e.getMessage());
  }

  @ExceptionHandler(IllegalArgumentException.class)
  public ResponseEntity<APIErrorDTO> badRequest(IllegalArgumentException e) {
    // Raised by criteria() when the locator type or value is missing, and by any other
    // IllegalArgumentException thrown in an action.
    return error(HttpStatus.BAD_REQUEST, e.getMessage());
  }

  /**
   * Every local handler builds its body here, so error answers share one shape whatever the
   * status.
   */
  private static ResponseEntity<APIErrorDTO> error(HttpStatus status, String message) {
    APIErrorDTO body = new APIErrorDTO();
    body.setError(message);
    return ResponseEntity.status(status).body(body);
  }

  // ---- helpers -------------------------------------------------------------------------------

  private DriverSessionCommand command(String sessionId) throws DraralioDriverSessionNotFoundException {
    // Every action except the install status read and the log reads goes through here first; the
    // factory chooses the command for the session's id.
    return driverSessionCommandFactory.getDriverSessionCommand(sessionId);
  }

  /**
   * The platform the call names, else the session driver's (none for Windows).
   */
  private Platform platform(String sessionId, Platform platform) {
    if (platform != null) {
      return platform;
    }
    // Consulted only when the caller named no platform. For example, an IOSDriver gives iOS and an
    // AndroidDriver gives Android, while any other driver, or no entry for the id, gives null.
    RemoteWebDriver driver = sessionContainer.getSessionMap().get(sessionId);
    if (driver instanceof IOSDriver) {
      return Platform.iOS;
    }
    return driver instanceof AndroidDriver ? Platform.Android : null;
  }

  private static ElementSearchCriteria criteria(DriverSessionActionRequest request) {
    // Both fields must be present before the criteria are built. The locator type is passed on by
    // its enum constant's name, not as the enum itself.
    if (request.getLocatorType() == null || request.getByValue() == null) {
      throw new IllegalArgumentException("locatorType and byValue are required");
    }
    return ToolLocatorHelper.buildSearchCriteria(request.getLocatorType().name(), request.getByValue());
  }

  private MobileInspectionLogService inspectionLogService() {
    // Looked up per call from the agent's type, through the same factory and type that
    // MobileTimeItAspect uses, so the logs read here are the ones the aspect writes.
    return mobileInspectionLogServiceFactory.getService(agentConfig.getAgentType());
  }

  private URL appiumUrl() {
    try {
      return appiumService.getAppiumUrl();
    } catch (AppiumSessionException e) {
      // The AppiumSessionException is dropped and null returned, so switchApplication still
      // reaches the command.
      return null;
    }
  }

  private static URL url(String url) throws java.net.MalformedURLException {
    // null stays null. Otherwise URI.create throws IllegalArgumentException on bad syntax, and
    // toURL throws MalformedURLException for a URI that is not absolute or has an unknown scheme.
    return url == null ? null : URI.create(url).toURL();
  }
}
