package com.draralio.agent.dto;

import com.draralio.testengine.entity.InstallStatus;

import lombok.Data;

/**
 * The state of one app install, kept under its install id for callers to poll.
 */
@Data
public class AppInstallResponseDTO {
  private String appInstallSessionId;
  private InstallStatus installStatus;
  private String msg;
}
