/*
 * Turns tool argument maps into element search criteria and display names. requireCriteria and
 * getFallbackCriteria both read the map and delegate to buildSearchCriteria, which maps a locator
 * type string onto FindByType; the other helpers only inspect arguments or type names.
 */
package com.draralio.agent.utils;

import com.draralio.testengine.nlpsnippets.ElementSearchCriteria;
import com.draralio.testengine.nlpsnippets.FindByType;

import java.util.Map;

/**
 * Locator resolution for tools: arguments carry locatorType + locatorValue (and may carry xpath
 * for secondary resolution).
 */
public final class ToolLocatorHelper {

  private ToolLocatorHelper() {}

  /**
   * Both keys must map to non-null values, or an IllegalArgumentException is thrown; values of any
   * type are converted with toString.
   */
  public static ElementSearchCriteria requireCriteria(Map<String, Object> args) {
    if (args == null) {
      throw new IllegalArgumentException("Missing tool arguments");
    }
    Object lt = args.get("locatorType");
    Object lv = args.get("locatorValue");
    if (lt == null || lv == null) {
      throw new IllegalArgumentException(
          "locatorType and locatorValue are required (provided by atto for each element tool)");
    }
    return buildSearchCriteria(lt.toString(), lv.toString());
  }

  /**
   * Optional secondary XPath locator from the arguments, or null when absent.
   */
  public static ElementSearchCriteria getFallbackCriteria(Map<String, Object> args) {
    if (args == null) {
      return null;
    }
    Object xpath = args.get("xpath");
    if (xpath == null) {
      return null;
    }
    return buildSearchCriteria("XPATH", xpath.toString());
  }

  /**
   * Matching trims and upper-cases the type, so ' resource_id ' selects RESOURCE_ID, and any
   * unrecognised type falls back to XPATH rather than failing. locatorType must not be null.
   */
  public static ElementSearchCriteria buildSearchCriteria(String locatorType, String locatorValue) {

    FindByType findByType;
    switch (locatorType.trim().toUpperCase()) {
      case "ACCESSIBILITY_ID" -> findByType = FindByType.ACCESSIBILITY_ID;
      case "RESOURCE_ID" -> findByType = FindByType.RESOURCE_ID;
      case "ID" -> findByType = FindByType.ID;
      case "XPATH" -> findByType = FindByType.XPATH;
      case "CLASS_NAME" -> findByType = FindByType.CLASS_NAME;
      case "NAME" -> findByType = FindByType.NAME;
      default -> findByType = FindByType.XPATH;
    }

    return new ElementSearchCriteria(findByType, locatorValue);
  }

  /** Best-effort display label for the element described by the arguments. */
  public static String displayNameFromArgs(Map<String, Object> args) {
    if (args == null) {
      return "element";
    }
    Object n = args.get("elementName");
    if (n != null && !n.toString().isBlank()) {
      return n.toString();
    }
    Object t = args.get("text");
    if (t != null && !t.toString().isBlank()) {
      return t.toString();
    }
    Object lv = args.get("locatorValue");
    if (lv != null) {
      String s = lv.toString();
      return s.length() > 40 ? s.substring(0, 40) + "…" : s;
    }
    return "element";
  }

  /**
   * Whether the element type names a text-entry control (edit text, text field, text input,
   * search field or auto-complete view).
   */
  public static boolean isTextInputElementType(String type) {
    if (type == null) {
      return false;
    }
    String tl = type.toLowerCase();
    return tl.contains("edittext")
        || tl.contains("textfield")
        || tl.contains("textinput")
        || tl.contains("searchfield")
        || tl.contains("securetextfield")
        || tl.contains("autocompletetextview")
        || tl.contains("multiautocompletetextview")
        || tl.contains("searchautocomplete");
  }
}
