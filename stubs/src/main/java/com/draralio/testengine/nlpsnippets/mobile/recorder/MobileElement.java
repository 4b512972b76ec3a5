// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * A node of a screen's element tree, as read from a page source or a found element. It also
 * comes back from the web app as the element an action is for.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileElement {
  private String id;
  private String uuid;
  private String name;
  private String value;
  private String type;
  private String xpath;
  private Boolean enabled;
  private Boolean visible;
  private Integer index;
  private Integer x1;
  private Integer y1;
  private Integer x2;
  private Integer y2;
  private String contentDesc;
  private String resourceId;
  private Boolean password;
  private Boolean clickable;
  private Boolean checked;
  private Boolean longClickable;
  private Boolean selected;
  private Boolean scrollable;
  private Boolean checkable;
  private Boolean focusable;
  private String text;
  private String packageName;
  private String label;
  private Boolean valid;
  private Integer depth;
  private String accessibilityId;
  private List<MobileElement> childElements = new ArrayList<>();
  private String webViewName;
  private Map<String, Object> attributes;
  private String iosClassChain;
  private String predicateString;
  /** Set on the root only. */
  private String pageSourceXML;
  /** Set on the root only: SHA-256 (hex) of the page source the tree was built from. */
  private String pageSourceHash;

  /**
   * The first of text, content-desc, accessibility id, label, name, value and resource id that is
   * not blank; otherwise the type, which may itself be null and then reads "null".
   */
  public String getReadableName() {
    return Stream.of(text, contentDesc, accessibilityId, label, name, value, resourceId)
        .filter(StringUtils::isNotBlank)
        .findFirst()
        .orElse(String.valueOf(type));
  }

  /**
   * An NSPredicate matching this element by its own name, label and value (not its type, which a
   * class chain puts in front); null when it has none of them.
   */
  public void populatePredicateString() {
    String predicate = Stream.of(new String[] {"name", name}, new String[] {"label", label},
            new String[] {"value", value})
        .filter(pair -> StringUtils.isNotBlank(pair[1]))
        .map(pair -> pair[0] + " == " + quote(pair[1]))
        .collect(Collectors.joining(" AND "));
    this.predicateString = predicate.isEmpty() ? null : predicate;
  }

  /**
   * A predicate string literal: double quotes, with backslashes and quotes escaped.
   */
  public static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
