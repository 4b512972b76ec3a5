/*
 * Pairs a driver version string with its download URL string.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class LatestWebDriverEntity {
  private String driverVersion;
  private String downloadUrl;
}
