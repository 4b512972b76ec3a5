package com.draralio.agent.upgrade.config;

import lombok.Data;

/**
 * What the upgrade manager reads from its YAML file; the field names are its keys.
 */
@Data
public class AgentUpgradeConfig {
  /**
   * Renaming a field changes the YAML key it is read from.
   */
  private String tsRootDir;
  private String tsDataDir;
  private String upgradePackageDownloadURL;
  private String pingUrl;
  private String canStopUrl;
  private String stopEndpointURL;
  private String startEndpointURL;
  private String stopPidFilePath;
  private String startCommand;
  private String upgradeStatusUpdateURL;
}
