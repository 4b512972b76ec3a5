/*
 * Holds three alternative locator strings for one element, each null until set.
 */
package com.draralio.agent.dto;

import lombok.Data;

@Data
public class LocatorValuesDTO {
  private String xpath;
  private String iosPredicateString;
  private String iosClassChain;
}
