/*
 * Describes a system's host, OS and network settings as a Lombok data object.
 */
package com.draralio.agent.dto;

import com.draralio.agent.constants.SystemOs;
import lombok.Data;

@Data
public class SystemDTO {
  private String title;
  private Integer port;
  private Integer httpsPort;
  private String protocol;
  private String hostName;
  private SystemOs osType;
  private String osVersion;
  private String ipAddress;
  private Integer systemType;
  /**
   * These four ports start with fixed defaults that remain unless a setter replaces them.
   */
  private Integer agentHttpPort = 8383;
  private Integer agentHttpsPort = 8484;
  private Integer agentDebuggerPort = 18329;
  private Integer drifterServerPort = 50053;
}
