// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.entity.testdata;

import lombok.Data;

@Data
public class APIVariableEntity {
  private String key;
  private String value;
  private Boolean isEncrypted;
}
