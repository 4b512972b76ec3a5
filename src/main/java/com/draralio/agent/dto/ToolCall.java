/*
 * Lombok holder of a named tool and its argument map.
 */
package com.draralio.agent.dto;

import java.util.Map;

import lombok.Data;

@Data
public class ToolCall {
  private String name;
  private Map<String, Object> arguments;
}
