/*
 * Lists the stages a browser agent moves through while being installed.
 */
package com.draralio.agent.constants;

public enum AttoBrowserAgentStatus {
  NOT_INSTALLED,
  DOWNLOAD_IN_PROGRESS,
  DOWNLOAD_FAILED,
  UPDATE_IN_PROGRESS,
  UPDATE_FAILED,
  INSTALLED
}
