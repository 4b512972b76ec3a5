package com.draralio.agent.constants;

public enum AgentType {
  HYBRID, DRARALIO, TRANSIENT;

  /**
   * Matches case-insensitively; null, "Transient" and any unknown text all map to DRARALIO.
   */
  public static AgentType getValue(String type) {
    if("Hybrid".equalsIgnoreCase(type)) {
      return HYBRID;
    } else if("Draralio".equalsIgnoreCase(type)) {
      return DRARALIO;
    }
    return DRARALIO;
  }
}
