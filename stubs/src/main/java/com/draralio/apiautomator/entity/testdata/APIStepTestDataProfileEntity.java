// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.entity.testdata;

import java.util.List;

import lombok.Data;

@Data
public class APIStepTestDataProfileEntity {
  private String name;
  private List<APIStepTestDataSetEntity> testDataSets;
  private List<String> passwords;
}
