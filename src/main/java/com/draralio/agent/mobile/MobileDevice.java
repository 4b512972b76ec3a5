package com.draralio.agent.mobile;

import com.draralio.agent.browsers.AgentBrowser;

import java.util.List;

import lombok.Data;

/**
 * An Android or iOS device attached to this machine, as the device listeners see it.
 */
@Data
public class MobileDevice {
  /**
   * AppiumService compares with IOS.equals, so a null or differently spelled osName is treated as
   * Android.
   */
  public static final String ANDROID = "Android";
  public static final String IOS = "iOS";

  private String uniqueId;
  private String name;
  private String apiLevel;
  private String osVersion;
  private String productModel;
  private String abi;
  // ANDROID or IOS.
  private String osName;
  /**
   * Boolean objects, so null (not known) is distinct from false.
   */
  private Boolean isOnline;
  private Boolean isEmulator;
  // True once the device answered every query the listener makes; a device it could not read
  // (locked, not trusted) is not kept.
  private Boolean isInitialised;
  private Integer screenWidth;
  private Integer screenHeight;
  private List<AgentBrowser> browserList;
}
