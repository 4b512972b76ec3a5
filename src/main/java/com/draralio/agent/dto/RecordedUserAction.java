/*
 * Pairs one recorded user action, sent under the JSON key user_action, with the element it acted
 * on; null fields, including a missing element, are omitted.
 */
package com.draralio.agent.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordedUserAction {
  private String uuid;
  @JsonProperty("user_action")
  private String userAction;
  private RecordedElement element;
}
