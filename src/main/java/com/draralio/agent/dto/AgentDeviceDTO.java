package com.draralio.agent.dto;

import com.draralio.agent.browsers.AgentBrowser;

import java.util.List;

import lombok.Data;

/**
 * A device of this agent as the cloud server keeps it: the JSON body of the agent's device
 * reports.
 */
@Data
public class AgentDeviceDTO {
  private String name;
  /**
   * The key the server files the device under when it is reported.
   */
  private String uniqueId;
  private String productModel;
  private String apiLevel;
  private String osVersion;
  private String osName;
  private String abi;
  /**
   * Boxed, so a flag the report leaves out stays null rather than false.
   */
  private Boolean isEmulator;
  private Boolean isOnline;
  private Boolean isInitialised;
  private Integer screenWidth;
  private Integer screenHeight;
  private List<AgentBrowser> browserList;
}
