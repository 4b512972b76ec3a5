/*
 * Lombok bean reporting a failed mobile inspection action, with message and full stack trace.
 */
package com.draralio.agent.request;

import lombok.Data;

@Data
public class MobileInspectionActionFailureRequest {
  private String sessionId;
  private Long mobileInspectionId;
  private String failureMessage;
  private String fullStackTrace;
}
