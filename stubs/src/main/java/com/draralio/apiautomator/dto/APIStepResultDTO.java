// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.dto;

import java.util.Map;

import lombok.Data;

/** The response the step's request got, as the web app's preview shows it. */
@Data
public class APIStepResultDTO {
  private Integer statusCode;
  // A header sent more than once has its values joined with ", ".
  private Map<String, String> headers;
  private String body;
  // From sending the request to reading the whole body, in milliseconds.
  private Long responseTime;
}
