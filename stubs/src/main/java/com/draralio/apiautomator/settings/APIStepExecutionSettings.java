// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.settings;

import com.draralio.apiautomator.entity.testdata.APIEnvironmentTestDataEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataProfileDetailsEntity;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class APIStepExecutionSettings {
  private String cloudServerUrl;
  private Map<String, Object> salesforceExecutionMetadata;
  // The three sources of variable values; each may be null.
  private APIEnvironmentTestDataEntity environmentTestDataEntity;
  private List<APIStepTestDataProfileDetailsEntity> testDataProfileEntityList;
  private Map<String, String> runtimeTestData;
}
