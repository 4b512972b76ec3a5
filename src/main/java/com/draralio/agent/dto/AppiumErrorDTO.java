/*
 * Lombok data holder for the parts of an Appium error that an APIErrorDTO carries.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class AppiumErrorDTO {
  private String responseCode;
  private String heading;
  private String message;
  private String hostInfo;
  private String buildInfo;
  private String systemInfo;
  private String driverInfo;
  private String command;
}
