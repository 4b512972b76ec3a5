// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.request;

import lombok.Data;

/** One mock value for a variable of the step; dataType says which source it stands for. */
@Data
public class APIStepMockDataRequest {
  private String variableName;
  private String variableValue;
  // ENVIRONMENT_VARIABLE, RUNTIME_VARIABLE, or anything else for test data.
  private String dataType;
}
