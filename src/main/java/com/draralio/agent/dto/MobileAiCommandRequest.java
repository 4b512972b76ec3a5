package com.draralio.agent.dto;

import java.util.Map;

import lombok.Data;

/**
 * One AI tool action: the tool's name and arguments, for a session on "iOS" or (anything else)
 * Android.
 */
@Data
public class MobileAiCommandRequest {
  private String sessionId;
  private String platform;
  private String action;
  /**
   * Values arrive as untyped JSON: strings, numbers, booleans, lists or maps.
   */
  private Map<String, Object> arguments;
}
