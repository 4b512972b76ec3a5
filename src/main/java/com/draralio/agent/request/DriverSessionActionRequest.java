/*
 * Mutable bean, with Lombok-generated accessors, describing a driver session action by platform,
 * element locator and index, keys to send, and app or web view context.
 */
package com.draralio.agent.request;

import com.draralio.testengine.entity.LocatorType;
import com.draralio.testengine.entity.Platform;
import lombok.Data;

@Data
public class DriverSessionActionRequest {
  private Platform platform;
  private LocatorType locatorType;
  private String byValue;
  private Integer index;
  private String webViewName;
  private String keys;
  private String applicationName;
  private String elementName;
}
