/*
 * Lombok-built success result that, unlike MobileAiCommandResponse, keeps the element tree as a
 * map and a page-source string for saving.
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
public class MobileAiSuccessResponse {
  private String toolResult;
  private boolean success;
  private Map<String, Object> involvedElement;
  private Map<String, Object> promptElementTree;
  private String pageSourceForSave;
  private String screenshot;
}
