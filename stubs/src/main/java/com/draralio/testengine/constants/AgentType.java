// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.constants;

public enum AgentType {
  HYBRID, DRARALIO, TRANSIENT;

  /**
   * Matched by constant name, ignoring case; anything else is a lab agent.
   */
  public static AgentType getValue(String type) {
    for (AgentType agentType : values()) {
      if (agentType.name().equalsIgnoreCase(type)) {
        return agentType;
      }
    }
    return DRARALIO;
  }
}
