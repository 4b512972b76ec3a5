/*
 * Turns tool calls chosen by a language model into actions on a mobile driver session and reports
 * each outcome as a short text that the model can read back. The public execute method switches on
 * the tool name, sends the call to a private handler, and turns any exception into an "ERROR:"
 * result, so callers get a string rather than an exception. Element handlers build search criteria
 * from the arguments, retry once with fallback criteria when the first lookup finds nothing or
 * throws, and record the locator used on the step result. Assertion handlers return "PASS:" or
 * "FAIL:" texts, which formatToolResultForOutput later strips for display. The static
 * involvedElement helpers separately build a screenshot description of the target element from the
 * same arguments.
 */
package com.draralio.agent.services;

import com.draralio.agent.dto.AIStepResult;
import com.draralio.agent.dto.ToolCall;
import com.draralio.agent.exception.AppiumCommandExecutionException;
import com.draralio.agent.mobile.MobileDriverSessionCommand;
import com.draralio.agent.request.TapPoint;
import com.draralio.agent.utils.ToolLocatorHelper;
import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Executes LLM tool calls by dispatching to existing MobileDriverSessionCommand methods.
 * This is the "handler" layer that wires LLM intent to driver actions.
 */
@Service
public class ToolExecutor {

    /**
     * Used only at debug and info level; tool arguments are always passed through
     * maskSensitiveArgs before being logged by execute.
     */
    private static final Logger log = LogManager.getLogger(ToolExecutor.class);

    /** Set of tool names that use element locators and should receive an element screenshot. */
    private static final Set<String> ELEMENT_TOOLS_FOR_SCREENSHOT = Set.of(
            "tap_element_by_index", "input_text", "clear_input",
            "assert_element_exists", "assert_text_equals",
            "assert_text_contains", "assert_element_state", "get_element_text");

    /**
     * Injected once through the constructor and shared by every handler; each call passes the
     * session id explicitly, so this class keeps no per-session state.
     */
    private final MobileDriverSessionCommand mobileCommand;

    /** Standardized prefixes for tool execution results. */
    private static String fail(String detail) {
        // FAIL is returned by assertions that ran but did not hold or could not be checked, ERROR
        // by actions that could not be carried out or had bad input, and PASS by assertions that
        // held; formatToolResultForOutput relies on these exact prefixes.
        return "FAIL: " + detail;
    }
    private static String error(String detail) {
        return "ERROR: " + detail;
    }
    private static String pass(String detail) {
        return "PASS: " + detail;
    }

    /** Builds element description map (x1, y1 for region-based; x2, y2 for end point). Only includes x1,x2,y1,y2 when present. */
    public static Map<String, Object> involvedElementFromToolArguments(String toolName, Map<String, Object> args) {
        // An absent or empty argument map yields null rather than an empty map, and so does a null
        // or unlisted tool name.
        if (args == null || args.isEmpty()) return null;
        if (toolName == null || !ELEMENT_TOOLS_FOR_SCREENSHOT.contains(toolName)) return null;
        // Only keys with usable values are copied, so the map size varies per call; if nothing
        // qualifies, the method returns null instead of an empty map.
        Map<String, Object> m = new HashMap<>();
        // Only include x1, y1, x2, y2 when present (do not null-fill)
        copyNum(args, m, "x1");
        copyNum(args, m, "y1");
        copyNum(args, m, "x2");
        copyNum(args, m, "y2");
        copyStr(args, m, "xpath");
        copyStr(args, m, "resourceId");
        copyStr(args, m, "contentDesc");
        copyStr(args, m, "accessibilityId");
        copyStr(args, m, "name");
        copyStr(args, m, "label");
        // Text is left out when it is sensitive data
        if (!Boolean.TRUE.equals(args.get("isSensitiveData"))) {
            copyStr(args, m, "text");
        }
        copyStr(args, m, "type");

        copyStr(args, m, "locatorType");
        copyStr(args, m, "locatorValue");
        Object idx = args.get("index");
        // Unlike the other keys, a non-numeric index string such as "first" makes Integer.parseInt
        // throw NumberFormatException here, and nothing in this method catches it.
        if (idx != null) m.put("index", idx instanceof Number ? ((Number) idx).intValue() : Integer.parseInt(idx.toString()));
        // Preserve isSensitiveData so UI can mask actual data
        Object isSensitive = args.get("isSensitiveData");
        // The flag is kept only when it is a Boolean, matching the Boolean check used above for
        // hiding the text.
        if (isSensitive instanceof Boolean) {
            m.put("isSensitiveData", isSensitive);
        }
        return m.isEmpty() ? null : m;
    }

    private static void copyStr(Map<String, Object> from, Map<String, Object> to, String key) {
        Object v = from.get(key);
        // Values are copied as they are, not converted to strings; anything whose toString is
        // empty, for example "", is treated as absent.
        if (v != null && !v.toString().isEmpty()) to.put(key, v);
    }
    private static void copyNum(Map<String, Object> from, Map<String, Object> to, String key) {
        Object v = from.get(key);
        // Stores the truncated int form so the description always holds integers, for example
        // 300.7 becomes 300.
        if (v instanceof Number) to.put(key, ((Number) v).intValue());
    }

    /**
     * Convenience: builds involvedElement from a ToolCall.
     */
    public static Map<String, Object> involvedElementFromToolCall(ToolCall toolCall) {
        if (toolCall == null) {
            return null;
        }
        // Delegates entirely, so a call with null arguments or an unlisted tool name also returns
        // null.
        return involvedElementFromToolArguments(toolCall.getName(), toolCall.getArguments());
    }

    public static String formatToolResultForOutput(String toolResult) {
        // Null and empty inputs are reported as a fixed message rather than an empty string.
        if (toolResult == null || toolResult.isEmpty()) {
            return "No result returned.";
        }
        String t = toolResult.trim();
        // The prefix check is case-insensitive, but the substring lengths assume the exact prefix
        // lengths: for " fail:  not found " the trimmed text loses its first five characters and
        // is trimmed again, giving "not found".
        String lower = t.toLowerCase();
        if (lower.startsWith("fail:")) {
            return t.substring(5).trim();
        }
        if (lower.startsWith("error:")) {
            return t.substring(6).trim();
        }
        if (lower.startsWith("pass:")) {
            return t.substring(5).trim();
        }
        // Text without any of the three prefixes, such as the plain action confirmations, is
        // returned trimmed but otherwise unchanged.
        return t;
    }

    /**
     * Executes a tool call from the LLM and returns a human-readable result string.
     *
     * @param sessionId the driver session
     * @param platform IOS or ANDROID
     * @param toolCall the tool name and arguments from the LLM
     * @param stepResult the step result to populate with locator info for the UI
     * @return human-readable result description
     */
    public String execute(String sessionId, Platform platform, ToolCall toolCall, AIStepResult stepResult) {
        String toolName = toolCall.getName();
        Map<String, Object> args = toolCall.getArguments();

        // Logging uses a masked copy, so the arguments passed on to the handlers still hold the
        // real text.
        log.info("Executing tool: {} with args: {}", toolName, maskSensitiveArgs(args));

        try {
            // Tool names are matched exactly and case-sensitively; any name not listed falls to
            // the default case and yields an ERROR result naming the unknown action.
            switch (toolName) {
                case "tap_element_by_index":
                    return executeTapElement(sessionId, platform, args, stepResult);
                case "input_text":
                    return executeInputText(sessionId, platform, args, stepResult);
                case "clear_input":
                    return executeClearInput(sessionId, platform, args, stepResult);
                case "swipe":
                    return executeSwipe(sessionId, args);
                case "swipe_with_coordinates":
                    return executeSwipeWithCoordinates(sessionId, args);
                case "go_back":
                    return executeGoBack(sessionId);
                case "press_home":
                    return executePressHome(sessionId);
                case "change_orientation":
                    return executeChangeOrientation(sessionId);
                case "hide_keyboard":
                    return executeHideKeyboard(sessionId, platform);
                case "assert_element_exists":
                    return executeAssertElementExists(sessionId, platform, args);
                case "assert_element_exists_by_text":
                    return executeAssertElementExistsByText(sessionId, platform, args);
                case "assert_element_not_exists":
                    return executeAssertElementNotExists(sessionId, platform, args);
                case "assert_text_equals":
                    return executeAssertTextEquals(sessionId, platform, args);
                case "assert_text_contains":
                    return executeAssertTextContains(sessionId, platform, args);
                case "assert_element_state":
                    return executeAssertElementState(sessionId, platform, args);
                case "get_element_text":
                    return executeGetElementText(sessionId, platform, args);
                case "tap_at_coordinates":
                    return executeTapAtCoordinates(sessionId, args);
                case "switch_to_context":
                    return executeSwitchToContext(sessionId, args);
                
                case "switch_to_window_handle":
                    return executeSwitchToWindowHandle(sessionId, args);
                default:
                    return error("Unknown action \"" + toolName + "\".");
            }
        } catch (IllegalArgumentException e) {
            log.debug("Tool {} bad args: {}", toolName, e.getMessage());
            return error(e.getMessage());
        } catch (Exception e) {
            log.debug("Tool {} failed: {}", toolName, e.getMessage(), e);
            return error("The action could not be completed. Try again or use a different approach.");
        }
    }

    // --- Tap Element ---

    private String executeTapElement(String sessionId, Platform platform, Map<String, Object> args,
            AIStepResult stepResult) throws AppiumCommandExecutionException {

        // The criteria are built before the locator keys are read; if locatorType or locatorValue
        // is absent, calling toString on null throws and execute returns its generic error.
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);
        String locatorType = args.get("locatorType").toString();
        String locatorValue = args.get("locatorValue").toString();
        String name = ToolLocatorHelper.displayNameFromArgs(args);
        log.debug("Tapping element using {}={}", locatorType, locatorValue);
        try {
            // Always taps index 0, the first match of the criteria.
            mobileCommand.findElementByIndexAndTap(sessionId, platform, criteria, 0, null);
        } catch (Exception e) {
            // Self-Healing
            ElementSearchCriteria fallbackCriteria = ToolLocatorHelper.getFallbackCriteria(args);
            if (fallbackCriteria == null) {
                // Rethrowing the caught exception is allowed under the method's throws clause
                // because it is effectively final and the try body only declares
                // AppiumCommandExecutionException.
                throw e;
            }
            mobileCommand.findElementByIndexAndTap(sessionId, platform, fallbackCriteria, 0, null);
        }

        // The step result always records the primary locator from the arguments, even when the
        // fallback criteria performed the tap.
        stepResult.setActionPerformed("tap");
        stepResult.setLocatorType(locatorType);
        stepResult.setLocatorValue(locatorValue);
        return "Tapped element " + name;
    }

    // --- Input Text ---

    private String executeInputText(String sessionId, Platform platform, Map<String, Object> args,
            AIStepResult stepResult) throws AppiumCommandExecutionException {

        Object textObj = args.get("text");
        // A missing text argument stays null and is passed on to the send-keys call as null.
        String text = textObj != null ? textObj.toString() : null;
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);
        String locatorType = args.get("locatorType").toString();
        String locatorValue = args.get("locatorValue").toString();

        // Fast path: if the LLM already provided elementType and it's not a text
        // input, reject before touching the driver at all.
        Object et = args.get("elementType");
        // When the model supplies elementType, this check alone decides acceptance, and the later
        // check against the element's real type is skipped.
        if (et != null && !ToolLocatorHelper.isTextInputElementType(et.toString())) {
            return error("\"" + ToolLocatorHelper.displayNameFromArgs(args) + "\" cannot receive text (it is a "
                    + et + "). Only use input supported elements.");
        }

        // Find the element so we can (a) enhance failure logs with its name and
        // (b) verify at runtime that it is actually a text input — never trust LLM.
        List<MobileElement> found =
                mobileCommand.findElements(sessionId, platform, criteria);


        if (found == null || found.isEmpty()) {
            ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
            // Criteria are replaced only when the fallback actually finds something, so the
            // send-keys call below uses whichever criteria produced the element.
            if (fallback != null) {
                found = mobileCommand.findElements(sessionId, platform, fallback);
                if (found != null && !found.isEmpty()) {
                    criteria = fallback;
                }
            }
            if (found == null || found.isEmpty()) {
                return error("Could not find element to type into.");
            }
        }

        // The first match is used both for the type check and for the readable name in the result
        // message.
        MobileElement el = found.get(0);

        // Deep runtime check: ensure the resolved element is a text input.
        if (et == null && el.getType() != null && !ToolLocatorHelper.isTextInputElementType(el.getType())) {
            return error("\"" + el.getReadableName() + "\" cannot receive text (it is a "
                    + el.getType() + ").");
        }

        // Mask sensitive data in logs, and <secret> segments of any text
        boolean hasSensitiveData = Boolean.TRUE.equals(args.get("isSensitiveData"));
        // Taken from the masked copy, so any <secret>...</secret> segments appear as [REDACTED] in
        // both the log and the returned message.
        Object shownText = maskSensitiveArgs(args).get("text");
        if (hasSensitiveData) {
            log.debug("Typing sensitive data using {}={}", locatorType, locatorValue);
        } else {
            log.debug("Typing '{}' using {}={}", shownText, locatorType, locatorValue);
        }

        // Type into the first element matching the resolved criteria
        mobileCommand.findElementByIndexAndSendKey(sessionId, platform, criteria, 0, text, null);

        stepResult.setActionPerformed("input_text");
        stepResult.setLocatorType(locatorType);
        stepResult.setLocatorValue(locatorValue);
        // Response message should also mask sensitive data
        if (hasSensitiveData) {
            return "Typed sensitive data into element " + el.getReadableName();
        }
        return "Typed '" + shownText + "' into element " + el.getReadableName();
    }

    // --- Clear Input ---

    private String executeClearInput(String sessionId, Platform platform, Map<String, Object> args,
            AIStepResult stepResult) throws AppiumCommandExecutionException {

        // Follows the same primary-then-fallback pattern as executeTapElement, and also records
        // the primary locator when the fallback did the clearing.
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);
        String locatorType = args.get("locatorType").toString();
        String locatorValue = args.get("locatorValue").toString();
        log.debug("Clearing element using {}={}", locatorType, locatorValue);
        try {
            mobileCommand.findElementByIndexAndClear(sessionId, platform, criteria, 0, null);
        } catch (Exception e) {
            // Self-Healing
            ElementSearchCriteria fallbackCriteria = ToolLocatorHelper.getFallbackCriteria(args);
            // With no fallback, the original driver exception is rethrown, and execute turns it
            // into its generic error.
            if (fallbackCriteria == null) {
                throw e;
            }
            mobileCommand.findElementByIndexAndClear(sessionId, platform, fallbackCriteria, 0, null);
        }

        stepResult.setActionPerformed("clear");
        stepResult.setLocatorType(locatorType);
        stepResult.setLocatorValue(locatorValue);

        // The name comes from the arguments, not from the element found on screen, unlike
        // executeInputText.
        return "Cleared element " + ToolLocatorHelper.displayNameFromArgs(args);
    }

    // --- Swipe Direction ---

    private String executeSwipe(String sessionId, Map<String, Object> args)
            throws AppiumCommandExecutionException {

        // The cast throws ClassCastException when direction is not a String; a null direction
        // throws NullPointerException inside buildSwipePoints. Both end in execute's generic
        // error.
        String direction = (String) args.get("direction");
        // With a fraction of 0.5, buildSwipePoints moves 384 pixels either side of the centre of a
        // fixed 1080x1920 screen.
        List<TapPoint> swipePoints = buildSwipePoints(direction, 0.5); // 0.5 = medium distance
        mobileCommand.swipe(sessionId, swipePoints);

        // The direction is echoed as given, so an unrecognised direction reports "Swiped <value>"
        // even though an upward swipe was performed.
        return "Swiped " + direction;
    }

    // --- Swipe With Coordinates ---

    private String executeSwipeWithCoordinates(String sessionId, Map<String, Object> args)
            throws AppiumCommandExecutionException {

        Object sx = args.get("start_x");
        Object sy = args.get("start_y");
        Object ex = args.get("end_x");
        Object ey = args.get("end_y");

        // All four keys are required; a missing one returns an ERROR before any value is parsed.
        if (sx == null || sy == null || ex == null || ey == null) {
            return error("start_x, start_y, end_x, and end_y are required.");
        }

        // Numbers are truncated and numeric strings are parsed, for example 540.8 becomes 540 and
        // "300" becomes 300; a string such as "300.5" makes parseInt throw, and execute returns
        // the parse message as an ERROR.
        int startX = sx instanceof Number ? ((Number) sx).intValue() : Integer.parseInt(sx.toString());
        int startY = sy instanceof Number ? ((Number) sy).intValue() : Integer.parseInt(sy.toString());
        int endX = ex instanceof Number ? ((Number) ex).intValue() : Integer.parseInt(ex.toString());
        int endY = ey instanceof Number ? ((Number) ey).intValue() : Integer.parseInt(ey.toString());

        TapPoint start = new TapPoint();
        start.setX(startX);
        start.setY(startY);
        TapPoint end = new TapPoint();
        end.setX(endX);
        end.setY(endY);
        // A two-point path from start to end; the coordinates go to the driver as they are, with
        // no clamping to the screen size.
        List<TapPoint> swipePoints = List.of(start, end);
        mobileCommand.swipe(sessionId, swipePoints);

        return String.format("Swiped from (%d, %d) to (%d, %d)", startX, startY, endX, endY);
    }

    // --- Go Back ---

    private String executeGoBack(String sessionId) throws AppiumCommandExecutionException {
        // Takes no platform argument, unlike hideKeyBoard, so the same call is made on both
        // platforms.
        mobileCommand.back(sessionId);
        return "Pressed back button";
    }

    // --- Press Home ---

    private String executePressHome(String sessionId) throws AppiumCommandExecutionException {
        mobileCommand.goToHome(sessionId);
        return "Pressed home button";
    }

    // --- Change Orientation ---

    private String executeChangeOrientation(String sessionId)
            throws AppiumCommandExecutionException {
        // Takes no target orientation; the handler only reports that the orientation changed.
        mobileCommand.changeOrientation(sessionId);
        return "Changed device orientation";
    }

    // --- Hide Keyboard ---

    private String executeHideKeyboard(String sessionId, Platform platform)
            throws AppiumCommandExecutionException {
        // Platform is passed through because the keyboard command receives it, unlike back and
        // home.
        mobileCommand.hideKeyBoard(sessionId, platform);
        return "Keyboard hidden";
    }

    // --- Assert Element Exists ---

    private String executeAssertElementExists(String sessionId, Platform platform, Map<String, Object> args) {
        // Criteria are built outside the try block, so bad locator arguments reach execute's
        // handlers and become an ERROR instead of a FAIL.
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);
        String name = ToolLocatorHelper.displayNameFromArgs(args);

        try {
            List<?> elements = mobileCommand.findElements(sessionId, platform, criteria);
            // A null list and an empty list both count as "not found" and trigger the single
            // fallback lookup.
            if (elements == null || elements.isEmpty()) {
                ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
                if (fallback != null) {
                    elements = mobileCommand.findElements(sessionId, platform, fallback);
                }
            }
            if (elements == null || elements.isEmpty()) {
                return fail("Element \"" + name + "\" is not visible on screen.");
            }
            return pass("Element \"" + name + "\" is present on screen.");
        } catch (Exception e) {
            log.debug("Assertion failed for element {}: {}", name, e.getMessage(), e);
            return fail("Could not verify element \"" + name + "\" on screen.");
        }
    }

    // --- Assert Element Exists by Text ---

    private String executeAssertElementExistsByText(String sessionId, Platform platform,
            Map<String, Object> args) {
        // The argument is cast to String, so a non-string value raises ClassCastException, which
        // execute reports with its generic message.
        String searchText = (String) args.get("text");
        if (searchText == null || searchText.isEmpty()) {
            return fail("No search text was provided for this assertion.");
        }

        // Build a broad XPath that searches across text, content-desc, label, and name attributes
        String xpath = "//*[contains(@text, " + escapeXpathString(searchText) + ") "
                + "or contains(@content-desc, " + escapeXpathString(searchText) + ") "
                + "or contains(@label, " + escapeXpathString(searchText) + ") "
                + "or contains(@name, " + escapeXpathString(searchText) + ")]";

        try {
            // A query made only from text has no locator alternative, so unlike the locator-based
            // assertions there is no fallback lookup.
            ElementSearchCriteria criteria = new ElementSearchCriteria(FindByType.XPATH, xpath);
            List<?> elements = mobileCommand.findElements(sessionId, platform, criteria);

            if (elements == null || elements.isEmpty()) {
                return fail("No element on screen contains the text \"" + searchText
                        + "\". It may be in an image or not exposed in the accessibility tree.");
            }
            return pass("An element containing \"" + searchText + "\" is visible on screen.");
        } catch (Exception e) {
            log.debug("Assertion failed for text '{}': {}", searchText, e.getMessage(), e);
            return fail("Could not complete the search for text \"" + searchText + "\".");
        }
    }

    // --- Assert Element Does Not Exist ---

    private String executeAssertElementNotExists(String sessionId, Platform platform,
            Map<String, Object> args) {
        String searchText = (String) args.get("text");
        if (searchText == null || searchText.isEmpty()) {
            return fail("No search text was provided for this assertion.");
        }

        // Builds the same four-attribute substring query as executeAssertElementExistsByText, so
        // both assertions agree on what "contains the text" means.
        String xpath = "//*[contains(@text, " + escapeXpathString(searchText) + ") "
                + "or contains(@content-desc, " + escapeXpathString(searchText) + ") "
                + "or contains(@label, " + escapeXpathString(searchText) + ") "
                + "or contains(@name, " + escapeXpathString(searchText) + ")]";

        try {
            ElementSearchCriteria criteria = new ElementSearchCriteria(FindByType.XPATH, xpath);
            List<?> elements = mobileCommand.findElements(sessionId, platform, criteria);

            // The assertion passes on both a null and an empty list; only a non-empty result
            // fails.
            if (elements != null && !elements.isEmpty()) {
                return fail("An element containing \"" + searchText
                        + "\" is still visible, but the test expected it to be absent.");
            }
            return pass("No element containing \"" + searchText + "\" is visible (as expected).");
        } catch (Exception e) {
            // No element found is an empty list, not an exception: a failed search checked nothing.
            return fail("Could not complete the search for text \"" + searchText + "\".");
        }
    }

    // --- Assert Text Equals ---

    private String executeAssertTextEquals(String sessionId, Platform platform,
            Map<String, Object> args) {
        // Read without a null check; a missing expected_text can never pass, because the equality
        // test below needs a non-null value.
        String expectedText = (String) args.get("expected_text");
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);

        try {
            List<MobileElement> elements =
                    mobileCommand.findElements(sessionId, platform, criteria);
            if (elements == null || elements.isEmpty()) {
                ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
                if (fallback != null) {
                    elements = mobileCommand.findElements(sessionId, platform, fallback);
                }
            }
            if (elements == null || elements.isEmpty()) {
                return fail("Element is not visible on screen.");
            }

            // Only the first match is compared, even when several elements satisfy the criteria.
            MobileElement foundElement =
                    elements.get(0);
            String actualText = foundElement.getText();
            // Fall back to content-desc or label if text is empty
            if (actualText == null || actualText.isEmpty()) {
                // The text source is picked in a fixed order: text, then content-desc, then label;
                // for example an empty text with content-desc "Submit" gives "Submit".
                actualText = foundElement.getContentDesc();
            }
            if (actualText == null || actualText.isEmpty()) {
                actualText = foundElement.getLabel();
            }

            // The comparison is exact and case-sensitive, so "Submit" does not equal "submit" or
            // "Submit " with a trailing space.
            if (expectedText != null && expectedText.equals(actualText)) {
                return pass("Text matches exactly: \"" + expectedText + "\".");
            }
            // When all three sources are null, the message shows the found text as the word null.
            return fail("Text does not match. Expected \"" + expectedText
                    + "\" but found \"" + actualText + "\".");
        } catch (Exception e) {
            log.debug("assert_text_equals failed: {}", e.getMessage(), e);
            return fail("Could not read text from element.");
        }
    }

    // --- Assert Text Contains ---

    private String executeAssertTextContains(String sessionId, Platform platform,
            Map<String, Object> args) {
        String expectedText = (String) args.get("expected_text");
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);

        try {
            List<MobileElement> elements =
                    mobileCommand.findElements(sessionId, platform, criteria);
            if (elements == null || elements.isEmpty()) {
                ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
                if (fallback != null) {
                    elements = mobileCommand.findElements(sessionId, platform, fallback);
                }
            }
            if (elements == null || elements.isEmpty()) {
                return fail("Element is not visible on screen.");
            }

            MobileElement foundElement =
                    elements.get(0);
            // Uses the same text, content-desc, label order as executeAssertTextEquals, so both
            // assertions read the same value from an element.
            String actualText = foundElement.getText();
            if (actualText == null || actualText.isEmpty()) {
                actualText = foundElement.getContentDesc();
            }
            if (actualText == null || actualText.isEmpty()) {
                actualText = foundElement.getLabel();
            }

            // A null expected text can never pass; it is shown as "" in the message.
            String exp = expectedText != null ? expectedText : "";
            // This is a case-sensitive substring test; for example, "Welcome, Ana" contains
            // "Welcome" and passes, while "welcome" fails. An empty expected text passes for any
            // non-null actual text.
            if (expectedText != null && actualText != null && actualText.contains(exp)) {
                return pass("Displayed text includes \"" + exp + "\".");
            }
            return fail("Displayed text does not include \"" + exp + "\". Current text: \""
                    + actualText + "\".");
        } catch (Exception e) {
            log.debug("assert_text_contains failed: {}", e.getMessage(), e);
            return fail("Could not read text from element.");
        }
    }

    // --- Assert Element State ---

    private String executeAssertElementState(String sessionId, Platform platform,
            Map<String, Object> args) {
        String state = (String) args.get("state");
        // Checked before the criteria are built, so a missing state is reported as FAIL even when
        // the locator arguments are also bad.
        if (state == null || state.isEmpty()) {
            return fail("No state was provided. Use visible, not_visible, selected, enabled, disabled, clickable, checked, or not_checked.");
        }

        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);

        try {
            List<MobileElement> elements =
                    mobileCommand.findElements(sessionId, platform, criteria);
            if (elements == null || elements.isEmpty()) {
                ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
                if (fallback != null) {
                    elements = mobileCommand.findElements(sessionId, platform, fallback);
                }
            }
            if (elements == null || elements.isEmpty()) {
                return fail("Element is not visible on screen.");
            }

            MobileElement foundElement =
                    elements.get(0);
            String name = foundElement.getReadableName();
            // getReadableName can evidently return the literal string "null", which is swapped for
            // a generic label so the messages stay readable.
            name = Objects.equals(name, "null") ? "Given element" : name;

            // Matching is case-insensitive because of the lowercasing, so "Visible" and "VISIBLE"
            // both select the visible case.
            switch (state.toLowerCase()) {
                case "visible":
                    // Boolean.TRUE.equals treats a null flag as false, so an element with no
                    // reported visibility passes not_visible and fails visible; the other flags
                    // work the same way.
                    if (Boolean.TRUE.equals(foundElement.getVisible())) {
                        return pass(name + " is visible.");
                    }
                    return fail(name + " is not visible, but the test expected it to be visible.");
                case "not_visible":
                    if (!Boolean.TRUE.equals(foundElement.getVisible())) {
                        return pass(name + " is not visible (as expected).");
                    }
                    return fail(name + " is visible, but the test expected it to be hidden.");
                case "selected":
                    if (Boolean.TRUE.equals(foundElement.getSelected())) {
                        return pass(name + " is selected.");
                    }
                    return fail(name + " is not selected, but the test expected it to be selected.");
                case "not_selected":
                    if (!Boolean.TRUE.equals(foundElement.getSelected())) {
                        return pass(name + " is not selected (as expected).");
                    }
                    return fail(name + " is selected, but the test expected it not to be.");
                case "checked":
                    if (Boolean.TRUE.equals(foundElement.getChecked())) {
                        return pass(name + " is checked.");
                    }
                    return fail(name + " is not checked, but the test expected it to be checked.");
                case "not_checked":
                    if (!Boolean.TRUE.equals(foundElement.getChecked())) {
                        return pass(name + " is not checked (as expected).");
                    }
                    return fail(name + " is checked, but the test expected it not to be.");
                case "enabled":
                    if (Boolean.TRUE.equals(foundElement.getEnabled())) {
                        return pass(name + " is enabled.");
                    }
                    return fail(name + " is disabled, but the test expected it to be enabled.");
                case "disabled":
                    if (!Boolean.TRUE.equals(foundElement.getEnabled())) {
                        return pass(name + " is disabled (as expected).");
                    }
                    return fail(name + " is enabled, but the test expected it to be disabled.");
                // Unlike the other states, clickable has no negated partner case; any other value
                // reaches the default branch and fails.
                case "clickable":
                    if (Boolean.TRUE.equals(foundElement.getClickable())) {
                        return pass(name + " is clickable.");
                    }
                    return fail(name + " is not clickable.");
                default:
                    return fail("Unknown state \"" + state
                            + "\". Use visible, not_visible, selected, enabled, disabled, or clickable.");
            }
        } catch (Exception e) {
            log.debug("assert_element_state failed: {}", e.getMessage(), e);
            return fail("Could not check state of element.");
        }
    }

    // --- Get Element Text ---

    private String executeGetElementText(String sessionId, Platform platform,
            Map<String, Object> args) {
        // Follows the same lookup and fallback pattern as the assertions, but reports a missing
        // element with an ERROR prefix because this is a read, not a check.
        ElementSearchCriteria criteria = ToolLocatorHelper.requireCriteria(args);

        try {
            List<MobileElement> elements =
                    mobileCommand.findElements(sessionId, platform, criteria);
            if (elements == null || elements.isEmpty()) {
                ElementSearchCriteria fallback = ToolLocatorHelper.getFallbackCriteria(args);
                if (fallback != null) {
                    elements = mobileCommand.findElements(sessionId, platform, fallback);
                }
            }
            if (elements == null || elements.isEmpty()) {
                return error("Element not found on screen.");
            }

            MobileElement el = elements.get(0);
            // Same text, content-desc, label order as the text assertions.
            String t = el.getText();
            if (t == null || t.isEmpty()) {
                t = el.getContentDesc();
            }
            if (t == null || t.isEmpty()) {
                t = el.getLabel();
            }
            // The result has no PASS prefix; "(empty)" appears only when all three sources are
            // null, and an empty label gives an empty value after "text: ".
            return "Element " + el.getReadableName() + " text: " + (t != null ? t : "(empty)");
        } catch (Exception e) {
            // Errors are not logged here, unlike the other lookups, and the driver message is not
            // returned.
            return error("Could not read element text.");
        }
    }

    // --- Tap At Coordinates ---

    private String executeTapAtCoordinates(String sessionId, Map<String, Object> args)
            throws AppiumCommandExecutionException {
        Object xObj = args.get("x");
        Object yObj = args.get("y");
        // Both coordinates are required; a missing one returns an ERROR before any value is
        // parsed.
        if (xObj == null || yObj == null) {
            return error("x and y coordinates are required.");
        }
        // Same conversion as the swipe coordinates: Numbers are truncated, numeric strings are
        // parsed, and other strings throw NumberFormatException for execute to report.
        int x = xObj instanceof Number ? ((Number) xObj).intValue() : Integer.parseInt(xObj.toString());
        int y = yObj instanceof Number ? ((Number) yObj).intValue() : Integer.parseInt(yObj.toString());
        TapPoint tapPoint = new TapPoint();
        tapPoint.setX(x);
        tapPoint.setY(y);
        mobileCommand.tap(sessionId, tapPoint);
        return "Tapped at coordinates (" + x + ", " + y + ")";
    }

    // --- Switch To Context ---

    /**
     * Switches the Appium session to the named context (for example WEBVIEW_com.example or NATIVE_APP).
     * Validates inputs, then delegates to MobileDriverSessionCommand.switchToWebview(sessionId, contextName).
     */
    private String executeSwitchToContext(String sessionId, Map<String, Object> args)
            throws AppiumCommandExecutionException {
        String contextName = (String) args.get("context_name");
        // isBlank rejects whitespace-only names as well as empty ones, so "  " never reaches the
        // driver.
        if (contextName == null || contextName.isBlank()) {
            return error("context_name is required.");
        }
        // The driver method is named for webviews, but it receives any non-blank name, including
        // native contexts.
        mobileCommand.switchToWebview(sessionId, contextName);
        return "Switched to context '" + contextName + "'";
    }

    // --- Switch To Window Handle ---

    /**
     * Switches to a window handle inside the supplied Appium context.
     */
    private String executeSwitchToWindowHandle(String sessionId, Map<String, Object> args)
            throws AppiumCommandExecutionException {
        // Both values are cast to String, so a handle_index sent as a JSON number raises
        // ClassCastException and ends in execute's generic error.
        String handleIndex = (String) args.get("handle_index");
        String contextName = (String) args.get("context_name");
        if (handleIndex == null || handleIndex.isBlank()) {
            return error("handle_index is required.");
        }
        // handle_index is checked first, so when both values are missing only the handle_index
        // error is reported.
        if (contextName == null || contextName.isBlank()) {
            return error("context_name is required.");
        }
        mobileCommand.SwitchToWindowHandle(sessionId, handleIndex, contextName);
        return "Switched to window handle '" + handleIndex + "' in context '" + contextName
                + "'";
    }

    // --- Helpers ---

    /**
     * Builds a quoted XPath 1.0 string literal for the value, using concat() when it holds both quote kinds.
     */
    private String escapeXpathString(String value) {
        if (value == null) {
            // Null becomes the empty literal '', which makes each contains() test in the text
            // assertions true for any element with that attribute.
            return "''";
        }
        if (!value.contains("'")) {
            // Single quotes are the default; "Log in" becomes 'Log in'.
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            // Text that holds a single quote but no double quote is wrapped in double quotes;
            // "It's" becomes "It's".
            return "\"" + value + "\"";
        }
        // XPath 1.0 literals cannot escape quotes, so each single quote is split out; a'b"c
        // becomes concat('a', "'", 'b"c').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Masks sensitive data for logging.
     */
    private Map<String, Object> maskSensitiveArgs(Map<String, Object> args) {
        if (args == null) {
            return null;
        }
        // A shallow copy, so the redactions below never change the map that the handlers use for
        // the real input.
        Map<String, Object> masked = new HashMap<>(args);
        Object text = masked.get("text");
        if (text instanceof String) {
            String textStr = (String) text;
            // Mask secrets: <secret>value</secret> patterns
            if (textStr.contains("<secret>")) {
                // For example, "user <secret>pw</secret> ok" becomes "user [REDACTED] ok"; every
                // such segment in the string is replaced.
                masked.put("text", textStr.replaceAll("<secret>[^<]+</secret>", "[REDACTED]"));
            }
        }
        // Mask the whole text if isSensitiveData is true
        if (Boolean.TRUE.equals(masked.get("isSensitiveData")) && masked.get("text") instanceof String) {
            masked.put("text", "[REDACTED]");
        }
        return masked;
    }

    /**
     * Builds a list of TapPoint for swipe gestures in the given direction.
     */
    private List<TapPoint> buildSwipePoints(String direction, double distanceFraction) {
        // The swipe is sized for this fixed screen, not the device's real one, so the same pixel
        // coordinates are sent on every device.
        int screenWidth = 1080;  // Fixed default screen size
        int screenHeight = 1920;

        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        // The offset from the centre is height times fraction times 0.4; with a fraction of 0.5
        // this is 1920 * 0.5 * 0.4 = 384 pixels, applied on both axes.
        int swipeDistance = (int) (screenHeight * distanceFraction * 0.4);

        TapPoint start = new TapPoint();
        TapPoint end = new TapPoint();

        switch (direction.toLowerCase()) {
            // An upward swipe starts below the centre and ends above it: from (540, 1344) to (540,
            // 576).
            case "up":
                start.setX(centerX);
                start.setY(centerY + swipeDistance);
                end.setX(centerX);
                end.setY(centerY - swipeDistance);
                break;
            case "down":
                start.setX(centerX);
                start.setY(centerY - swipeDistance);
                end.setX(centerX);
                end.setY(centerY + swipeDistance);
                break;
            // Horizontal swipes reuse the offset worked out from the height: left runs from (924,
            // 960) to (156, 960), and right runs the other way.
            case "left":
                start.setX(centerX + swipeDistance);
                start.setY(centerY);
                end.setX(centerX - swipeDistance);
                end.setY(centerY);
                break;
            case "right":
                start.setX(centerX - swipeDistance);
                start.setY(centerY);
                end.setX(centerX + swipeDistance);
                end.setY(centerY);
                break;
            default:
                // Default to scroll down (swipe up)
                start.setX(centerX);
                start.setY(centerY + swipeDistance);
                end.setX(centerX);
                end.setY(centerY - swipeDistance);
                break;
        }

        return List.of(start, end);
    }

    /**
     * Spring injects the driver command bean through this constructor, so the field is set once
     * and never changed.
     */
    @Autowired
    public ToolExecutor(MobileDriverSessionCommand mobileCommand) {
        this.mobileCommand = mobileCommand;
    }
}
