/*
 * Lombok data holder pairing the browser agent's status with its installed and latest versions.
 */
package com.draralio.agent.dto;

import com.draralio.agent.constants.AttoBrowserAgentStatus;

import lombok.Data;

/**
 * What GET /api/v1/atto-browser-agent/status answers.
 */
@Data
public class AttoBrowserAgentStatusDTO {
  private AttoBrowserAgentStatus status;
  private String installedVersion;
  private String latestVersion;
  /**
   * A primitive, so it reads false unless set.
   */
  private boolean processRunning;
}
