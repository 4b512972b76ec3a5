/*
 * Holds one recorded page element as a Jackson-mapped data object; Lombok generates its accessors,
 * builder and both constructors, and fields left null are omitted from serialized JSON.
 */
package com.draralio.agent.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordedElement {
  private String uuid;
  @JsonProperty("actionUuid")
  private String actionUuid;
  /**
   * Several fields use snake_case JSON keys, while actionUuid and both locator fields keep their
   * camelCase names.
   */
  @JsonProperty("tag_name")
  private String tagName;
  private String xpath;
  @JsonProperty("highlight_index")
  private Integer highlightIndex;
  private Map<String, Object> attributes;
  @JsonProperty("ancestry_path")
  private List<String> ancestryPath;
  @JsonProperty("locatorType")
  private String locatorType;
  @JsonProperty("locatorValue")
  private String locatorValue;
}
