package com.draralio.agent.dto;

import lombok.Data;

/**
 * The body of a failed inspection action: the message, the parts of the Appium error it carries,
 * and the snippet's error code when there is one.
 */
@Data
public class APIErrorDTO {
  /**
   * The message shown for the failure; the other fields add detail to it.
   */
  private String error;
  private AppiumErrorDTO appiumError;
  private String code;
}
