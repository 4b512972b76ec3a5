// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.entity.testdata;

import lombok.Data;

/** A test data profile and the index of the data set the step runs with. */
@Data
public class APIStepTestDataProfileDetailsEntity {
  private Integer testDataIndex;
  private APIStepTestDataProfileEntity testDataProfileEntity;
}
