/*
 * Carries an upgrade status and a message, with Lombok accessors.
 */
package com.draralio.agent.upgrade.request;

import com.draralio.agent.upgrade.enums.AgentUpgradeStatus;

import lombok.Data;

@Data
public class AgentUpgradeStatusUpdateRequest {
  private AgentUpgradeStatus status;
  private String message;
}
