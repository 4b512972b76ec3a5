/*
 * Lifecycle states an agent upgrade can be in.
 */
package com.draralio.agent.upgrade.enums;

public enum AgentUpgradeStatus {
    NEW, RUNNING, FAILURE, SUCCESS
}
