/*
 * Lists the two values of the mobile inspection log setting.
 */
package com.draralio.agent.enums;

public enum MobileInspectionLogSettingEnum {
  ENABLE,
  DISABLE
}
