/*
 * Mutable result of one command, built through Lombok's builder or either constructor.
 */
package com.draralio.agent.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MobileAiCommandResponse {
  private String toolResult;
  private boolean success;
  /**
   * Element details keyed by name; Object values leave their types unconstrained.
   */
  private Map<String, Object> involvedElement;
  private String pageSource;
  private String formattedDom;
  private String screenshot;
}
