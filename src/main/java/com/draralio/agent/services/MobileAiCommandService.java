/*
 * Runs one named tool action against a mobile session and returns the tool's text result together
 * with a capture of the screen taken after it ran. execute reads the session, platform and
 * arguments from the request. A blank action returns an error outcome. "get_context" skips the
 * tool and only captures the screen. Any other action is wrapped as a ToolCall for ToolExecutor,
 * followed by a fresh capture. Each capture asks MobileDriverSessionCommand for a screenshot, the
 * parsed element tree and the raw page source, and bundles them in CapturedScreen for the response
 * builder.
 */
package com.draralio.agent.services;

import com.draralio.agent.dto.AIStepResult;
import com.draralio.agent.dto.MobileAiCommandRequest;
import com.draralio.agent.dto.MobileAiCommandResponse;
import com.draralio.agent.dto.MobileAiExecuteResult;
import com.draralio.agent.dto.MobileAiSuccessResponse;
import com.draralio.agent.dto.ToolCall;
import com.draralio.agent.mobile.MobileDriverSessionCommand;
import com.draralio.agent.utils.MobileElementTreeSerializer;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Executes one AI tool action (e.g. {@code tap}, {@code type}) on a mobile session and
 * returns the tool result together with a fresh screen capture.
 */
@Service
public class MobileAiCommandService {

  private static final Logger log = LogManager.getLogger(MobileAiCommandService.class);

  private final ToolExecutor toolExecutor;
  private final MobileDriverSessionCommand mobileCommand;

  @Autowired
  public MobileAiCommandService(final ToolExecutor toolExecutor, final MobileDriverSessionCommand mobileCommand) {
    this.toolExecutor = toolExecutor;
    this.mobileCommand = mobileCommand;
  }

  /**
   * Exceptions from the tool executor or the driver calls are not caught here; they propagate to
   * the caller.
   */
  public MobileAiExecuteResult execute(MobileAiCommandRequest request) throws Exception {
    String sessionId = request.getSessionId();
    Platform platform = parsePlatform(request.getPlatform());
    String action = request.getAction();
    // Map.of() is immutable, which is why the arguments are copied into a HashMap before being
    // handed to the tool call.
    Map<String, Object> args =
        request.getArguments() != null ? request.getArguments() : Map.of();

    // The blank check comes after platform parsing but before any driver call, so an empty action
    // never touches the session and returns empty page source, DOM and screenshot.
    if (action == null || action.isBlank()) {
      return jsonErrorOutcome("Action is required");
    }

    // The comparison ignores case, so "GET_CONTEXT" also matches; the result is "OK" with success
    // true and no involved element.
    if ("get_context".equalsIgnoreCase(action)) {
      CapturedScreen cap = capture(sessionId, platform);
      return jsonSuccessResult("OK", true, null, cap);
    }

    AIStepResult stepResult = new AIStepResult();
    ToolCall toolCall = new ToolCall();
    toolCall.setName(action);
    toolCall.setArguments(new HashMap<>(args));
    // stepResult is filled by the executor only; the capture below uses its own fresh
    // AIStepResult, so the post-action screenshot is not written into stepResult.
    String toolResult = toolExecutor.execute(sessionId, platform, toolCall, stepResult);

    Map<String, Object> involved = ToolExecutor.involvedElementFromToolCall(toolCall);
    // Capturing after the tool runs makes the returned tree, page source and screenshot reflect
    // the screen the action produced.
    CapturedScreen post = capture(sessionId, platform, new AIStepResult());

    // A null result counts as failure, as does a result that starts with an ERROR: or FAIL: prefix
    // after trimming and upper-casing; for example " error: not found" gives false and "Tapped"
    // gives true. Failures still go through jsonSuccessResult, carrying success=false inside a
    // success-shaped body.
    boolean success =
        toolResult != null
            && !toolResult.trim().toUpperCase().startsWith("ERROR:")
            && !toolResult.trim().toUpperCase().startsWith("FAIL:");

    return jsonSuccessResult(toolResult, success, involved, post);
  }

  /**
   * Only "iOS" (trimmed, any case) selects iOS; null, "android", "web" or any other text falls
   * back to Android.
   */
  private static Platform parsePlatform(String p) {
    if (p == null) {
      return Platform.Android;
    }
    if ("iOS".equalsIgnoreCase(p.trim())) {
      return Platform.iOS;
    }
    return Platform.Android;
  }

  private MobileAiExecuteResult jsonErrorOutcome(String msg) {
    MobileAiCommandResponse err =
        MobileAiCommandResponse.builder()
            .toolResult(msg)
            .success(false)
            .pageSource("")
            .formattedDom("")
            .screenshot("")
            .build();
    return MobileAiExecuteResult.error(err);
  }

  /**
   * Wraps the tool text via ToolExecutor.formatToolResultForOutput and copies the captured tree
   * and page source as they are; only the screenshot is rewritten before building the body.
   */
  private MobileAiExecuteResult jsonSuccessResult(
      String toolResult,
      boolean success,
      Map<String, Object> involved,
      CapturedScreen cap) {
    MobileAiSuccessResponse body =
        MobileAiSuccessResponse.builder()
            .toolResult(ToolExecutor.formatToolResultForOutput(toolResult))
            .success(success)
            .involvedElement(involved)
            .promptElementTree(cap.promptElementTree)
            .pageSourceForSave(cap.pageSourceForSave)
            .screenshot(normalizeScreenshotB64ForJson(cap.screenshotB64))
            .build();
    return MobileAiExecuteResult.success(body);
  }

  /**
   * Ensures screenshot bytes are a JSON-safe base64 token: no {@code data:} URI wrapper, no whitespace.
   */
  private static String normalizeScreenshotB64ForJson(String b64) {
    if (b64 == null || b64.isBlank()) {
      return "";
    }
    String raw = b64.strip();
    // For example "data:image/png;base64,iVBO..." becomes "iVBO..."; the prefix is dropped only
    // when a comma is present, so a bare "data:" string is left as is.
    if (raw.startsWith("data:") && raw.contains(",")) {
      raw = raw.substring(raw.indexOf(',') + 1);
    }
    // Removes line breaks and spaces that some encoders insert every few characters inside base64
    // text.
    raw = raw.replaceAll("\\s", "");
    return raw;
  }

  /**
   * Convenience overload whose step result is discarded after the capture.
   */
  private CapturedScreen capture(String sessionId, Platform platform) throws Exception {
    return capture(sessionId, platform, new AIStepResult());
  }

  /**
   * Makes three driver calls per capture, in this order: screenshot, parsed element tree, raw page
   * source. The parsed tree is turned into a map via MobileElementTreeSerializer for the prompt,
   * while the raw source is kept for saving.
   */
  private CapturedScreen capture(String sessionId, Platform platform, AIStepResult stepResult)
      throws Exception {
    String screenshotB64 = mobileCommand.pageScreenshot(sessionId, true);
    stepResult.setScreenshot(screenshotB64);

    MobileElement rootElement = mobileCommand.pageSourceElements(sessionId, platform);
    String pageSourceForSave = mobileCommand.getPageSource(sessionId);

    Map<String, Object> promptTree = MobileElementTreeSerializer.toTree(rootElement);
    return new CapturedScreen(screenshotB64, pageSourceForSave, promptTree);
  }

  /**
   * Immutable holder for one capture, passed from capture() to jsonSuccessResult.
   */
  private static final class CapturedScreen {
    final String screenshotB64;
    final String pageSourceForSave;
    final Map<String, Object> promptElementTree;

    CapturedScreen(String screenshotB64, String pageSourceForSave, Map<String, Object> promptElementTree) {
      this.screenshotB64 = screenshotB64;
      this.pageSourceForSave = pageSourceForSave;
      this.promptElementTree = promptElementTree;
    }
  }
}
