// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.entity.testdata;

import java.util.Map;

import lombok.Data;

@Data
public class APIStepTestDataSetEntity {
  private String name;
  private Integer position;
  private Boolean expectedToFail;
  private Map<String, Object> data;
}
