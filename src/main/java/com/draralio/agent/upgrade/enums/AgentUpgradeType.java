/*
 * Whether an agent upgrade was triggered automatically or manually.
 */
package com.draralio.agent.upgrade.enums;

public enum AgentUpgradeType {
    AUTOMATIC,
    MANUAL
}
