// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.dto;

import com.draralio.apiautomator.constants.ResultConstant;

import lombok.Data;

@Data
public class TestStepResultDTO {
  private ResultConstant result;
  // Why the step failed; null on success.
  private String message;
  private APIStepResultDTO apiStepResultDTO;
}
