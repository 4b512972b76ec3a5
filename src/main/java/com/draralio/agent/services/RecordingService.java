/*
 * Turns mobile driver actions into recorded-action records and posts them to an external browser
 * agent. Each public record method builds a readable action text and an action type string, then
 * calls recordActionIfActive. That method does nothing unless a task ID is given. Otherwise it
 * wraps the optional element or locator in RecordedElement, RecordedUserAction and RecordedAction
 * objects and hands them to postRecordedActionToAtto. postRecordedActionToAtto sends them to the
 * captured-event endpoint under the configured base URL. Failures inside recordActionIfActive and
 * the post are logged at warn level rather than thrown.
 */
package com.draralio.agent.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.RecordedAction;
import com.draralio.agent.dto.RecordedElement;
import com.draralio.agent.dto.RecordedUserAction;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.request.DriverSessionActionRequest;
import com.draralio.agent.request.TapPoint;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings({"java:S1192", "java:S4784"})
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RecordingService {

  private static final Logger log = LogManager.getLogger(RecordingService.class);

  private final AgentConfig agentConfig;

  private final HttpClient httpClient;
  // A private mapper with default settings, used only to turn a RecordedAction into a plain map
  // for the payload.
  private final ObjectMapper objectMapper = new ObjectMapper();



  /**
   * Records action and forwards it to the browser agent so it appears in the UI.
   */
  private void recordActionIfActive(String sessionId, String attoTaskId, String actionType, String actionText, 
                                  MobileElement element, String locatorType, String locatorValue) {
    try {
      // A blank task ID means no recording is active, so the action is dropped before any objects
      // are built.
      if (StringUtils.isBlank(attoTaskId)) {
        return;
      }

      RecordedElement recordedElement = null;
      if (element != null) {
        // Element path: the element's own type and XPath are kept alongside the caller's locator.
        // Map.of rejects null values, which is why each attribute below falls back to an empty
        // string.
        recordedElement = RecordedElement.builder()
            .uuid(UUID.randomUUID().toString())
            .actionUuid(UUID.randomUUID().toString())
            .tagName(element.getType())
            .xpath(element.getXpath())
            .locatorType(locatorType)
            .locatorValue(locatorValue)
            .attributes(Map.of(
                "text", element.getText() != null ? element.getText() : "",
                "resource-id", element.getResourceId() != null ? element.getResourceId() : "",
                "content-desc", element.getContentDesc() != null ? element.getContentDesc() : ""
            ))
            .build();
      } else if (locatorType != null && locatorValue != null) {
        // Locator-only path for search actions, where only the locator type and value are known.
        // With neither an element nor both locator parts, as for taps, swipes and navigation, the
        // element stays null.
        recordedElement = RecordedElement.builder()
            .uuid(UUID.randomUUID().toString())
            .actionUuid(UUID.randomUUID().toString())
            .locatorType(locatorType)
            .locatorValue(locatorValue)
            .build();
      }

      // Every uuid here and in the element comes from its own UUID.randomUUID call, so none is
      // derived from another; the element's actionUuid does not equal this uuid.
      RecordedUserAction userAction = RecordedUserAction.builder()
          .uuid(UUID.randomUUID().toString())
          .userAction(actionType)
          .element(recordedElement)
          .build();

      // Each recorded action carries exactly one user action.
      RecordedAction recordedAction = RecordedAction.builder()
          .uuid(UUID.randomUUID().toString())
          .actionText(actionText)
          .userActions(List.of(userAction))
          .build();

      // Send directly to browser agent so UI can show recorded actions in real-time.
      postRecordedActionToAtto(attoTaskId.trim(), recordedAction);

      log.debug("Recorded action to atto: {} session {} task {}", actionType, sessionId, attoTaskId);
    } catch (Exception e) {
      // Catching every exception keeps recording from breaking the driver action that triggered
      // it; only the message is logged, not the stack trace.
      log.warn("Failed to record action: {}", e.getMessage());
    }
  }


  /**
   * Records tap action
   */
  public void recordTapAction(String sessionId, String attoTaskId, TapPoint tapPoint) {
    // For example, x=120 and y=450 give "Tap at coordinates (120, 450)"; no element or locator is
    // attached.
    String actionText = String.format("Tap at coordinates (%d, %d)", tapPoint.getX(), tapPoint.getY());
    recordActionIfActive(sessionId, attoTaskId, "tap", actionText, null, null, null);
  }

  /**
   * Records tap element action
   */
  public void recordTapElementAction(String sessionId, String attoTaskId, MobileElement element) {
    String actionText = String.format("Tap on element '%s'", element.getReadableName());
    // The element's XPath is recorded as the locator, with the locator type fixed to XPATH.
    recordActionIfActive(sessionId, attoTaskId, "tap_element", actionText, element,  "XPATH", element.getXpath());
  }

  /**
   * Records send keys action
   */
  public void recordSendKeysAction(String sessionId, String attoTaskId, MobileElement element, String keys) {
    String actionText = String.format("Type '%s' into '%s'", keys, element.getReadableName());
    recordActionIfActive(sessionId, attoTaskId, "send_keys", actionText, element, "XPATH", element.getXpath());
  }

  /**
   * Records clear action
   */
  public void recordClearAction(String sessionId, String attoTaskId, MobileElement element) {
    String actionText = String.format("Clear element '%s'", element.getReadableName());
    recordActionIfActive(sessionId, attoTaskId, "clear", actionText, element, "XPATH", element.getXpath());
  }

  /**
   * Records swipe action
   */
  public void recordSwipeAction(String sessionId, String attoTaskId, List<TapPoint> tapPoints) {
    // Fewer than two points records nothing. With more than two, only the first two are used: (10,
    // 20), (30, 40), (50, 60) gives "Swipe from (10, 20) to (30, 40)".
    if (tapPoints.size() >= 2) {
      TapPoint start = tapPoints.get(0);
      TapPoint end = tapPoints.get(1);
      String actionText = String.format("Swipe from (%d, %d) to (%d, %d)", 
                                     start.getX(), start.getY(), end.getX(), end.getY());
      recordActionIfActive(sessionId, attoTaskId, "swipe", actionText, null, null, null);
    }
  }


  /**
   * Records search and tap action using request data
   */
  public void recordSearchAndTapAction(String sessionId, String attoTaskId, DriverSessionActionRequest request) {
    String actionText = String.format("Tap on element '%s'", request.getElementName());
    
    // No element object exists on this path, so the request's locator enum name and by-value
    // become the locator-only element.
    recordActionIfActive(sessionId, attoTaskId, "tap_element", actionText, null, request.getLocatorType().name(), request.getByValue());
  }

  /**
   * Records search and send keys action using request data
   */
  public void recordSearchAndSendKeysAction(String sessionId, String attoTaskId, DriverSessionActionRequest request) {
    String actionText = String.format("Type '%s' into '%s'", request.getKeys(), request.getElementName());
    
    recordActionIfActive(sessionId, attoTaskId, "send_keys", actionText, null, request.getLocatorType().name(), request.getByValue());
  }

  /**
   * Records search and clear action using request data
   */
  public void recordSearchAndClearAction(String sessionId, String attoTaskId, DriverSessionActionRequest request) {
    String actionText = String.format("Clear element '%s'", request.getElementName());
    
    // The action type is search_and_clear, not the clear used by recordClearAction, so the two
    // clear paths arrive with different types.
    recordActionIfActive(sessionId, attoTaskId, "search_and_clear", actionText, null, request.getLocatorType().name(), request.getByValue());
  }

  /**
   * Records search and double tap action using request data
   */
  public void recordSearchAndDoubleTapAction(String sessionId, String attoTaskId, DriverSessionActionRequest request) {
    String actionText = String.format("Double tap on element '%s'", request.getElementName());
    
    recordActionIfActive(sessionId, attoTaskId, "double_tap_element", actionText, null, request.getLocatorType().name(), request.getByValue());
  }

  /**
   * Records navigate back action
   */
  public void recordNavigateBack(String sessionId, String attoTaskId) {
    recordActionIfActive(sessionId, attoTaskId, "navigate_back", "Navigate back", null, null, null);
  }

  /**
   * Records go to home action
   */
  public void recordGoToHome(String sessionId, String attoTaskId) {
    recordActionIfActive(sessionId, attoTaskId, "go_to_home", "Go to home", null, null, null);
  }

  /**
   * Records change orientation action
   */
  public void recordChangeOrientation(String sessionId, String attoTaskId) {
    recordActionIfActive(sessionId, attoTaskId, "change_orientation", "Change screen orientation", null, null, null);
  }

  /**
   * Records hide keyboard action
   */
  public void recordHideKeyboard(String sessionId, String attoTaskId) {
    String actionText = "Hide keyboard";
    recordActionIfActive(sessionId, attoTaskId, "hide_keyboard", actionText, null, null, null);
  }

  /**
   * Records switch to context action
   */
  public void recordSwitchToContext(String sessionId, String attoTaskId, String webviewName) {
    // A null context name is replaced by the text CONTEXT in the action text.
    String name = (webviewName != null ? webviewName : "CONTEXT");
    recordActionIfActive(sessionId, attoTaskId, "switch_to_context", String.format("Switch to context with name '%s'", name), null, null, null);
  }

  /**
   * Records switch to window handle action
   */
  public void recordSwitchToWindowHandle(String sessionId, String attoTaskId, String windowHandleIndex, String contextName) {
    // Nulls become empty strings, so with both null the text reads "Switch to window handle '' in
    // context ''".
    String handle = (windowHandleIndex != null ? windowHandleIndex : "");
    String context = (contextName != null ? contextName : "");
    recordActionIfActive(sessionId, attoTaskId, "switch_to_window_handle", String.format("Switch to window handle '%s' in context '%s'", handle, context), null, null, null);
  }

  private void postRecordedActionToAtto(String attoTaskUuid, RecordedAction recordedAction) {
    String base = agentConfig.getAttoBrowserBaseUrl();
    // Without a base URL the action is dropped with a warning; nothing is kept for a later send.
    if (base == null || base.isBlank()) {
      log.warn("Atto browser agent url is not set; cannot forward recorded action to atto");
      return;
    }
    String url = base.endsWith("/") ? base + "captured-event" : base + "/captured-event";
    try {
      Map<String, Object> payload = new java.util.HashMap<>();
      payload.put("context", "mobile_recorded_action");
      payload.put("task_uuid", attoTaskUuid);
      // The recording session ID is always the literal default; only task_uuid tells tasks apart.
      payload.put("recording_session_id", "default");
      // The action is converted into a map of its properties so it nests inside the payload map
      // under value.
      payload.put("value", objectMapper.convertValue(recordedAction, new TypeReference<Map<String, Object>>() {}));
      HttpResponse<Map<String, Object>> resp = httpClient.post(url, payload, new TypeReference<Map<String, Object>>() {});
      // Only statuses of 400 and above are logged; there is no retry, and lower statuses pass
      // silently.
      if (resp.getStatusCode() >= 400) {
        log.warn("atto captured-event returned {} for task {}", resp.getStatusCode(), attoTaskUuid);
      }
    } catch (Exception e) {
      log.warn("Failed to POST recorded action to atto: {}", e.getMessage());
    }
  }
}
