package com.draralio.agent.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * One recorded step as the browser agent takes it; wire names follow RecordedUserAction's
 * snake_case.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordedAction {
  private String uuid;
  /**
   * Only the two list and text fields are renamed; uuid keeps its name on the wire.
   */
  @JsonProperty("action_text")
  private String actionText;
  @JsonProperty("user_actions")
  private List<RecordedUserAction> userActions;
}
