/*
 * Lombok data holder for one node; nodes nest through childElements, so a whole tree is one root
 * DTO.
 */
package com.draralio.agent.dto;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

/**
 * One node of the element tree sent to the web app; fields the source left unset are left out.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MobileElementDTO {
  private String id;
  private String uuid;
  private String name;
  private String value;
  private String type;
  private String xpath;
  /**
   * Booleans and Integers are boxed so an unset one stays null and, by the class's NON_NULL rule,
   * is left out of the JSON.
   */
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
  /**
   * Each child is a full node of the same type; a leaf can leave this null so the key is omitted.
   */
  private List<MobileElementDTO> childElements;
  private String webViewName;
  /**
   * Extra attributes with untyped values, written as Jackson finds them.
   */
  private Map<String, Object> attributes;
  private String iosClassChain;
}
