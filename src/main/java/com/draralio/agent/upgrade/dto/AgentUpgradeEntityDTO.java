/*
 * Fields for an upgrade check, with Lombok accessors; shouldUpgradeAgentStarter starts false.
 */
package com.draralio.agent.upgrade.dto;

import lombok.Data;

@Data
public class AgentUpgradeEntityDTO {
  private Boolean upgradeAvailable;
  private String latestAgentVersion;
  private String upgradeManagerDownloadUrl;
  private String upgradePackageDownloadUrl;
  private Boolean shouldUpgradeAgentStarter = Boolean.FALSE;
}
