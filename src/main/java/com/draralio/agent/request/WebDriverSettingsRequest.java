/*
 * Lombok-backed data holder that groups application type, platform and its version, device name,
 * and browser name and version into one web driver settings request.
 */
package com.draralio.agent.request;

import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.Platform;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class WebDriverSettingsRequest {

  private ApplicationType applicationType;
  private Platform platform;
  private String platformVersion;
  private String deviceName;
  private String browserName;

  private String browserVersion;

}
