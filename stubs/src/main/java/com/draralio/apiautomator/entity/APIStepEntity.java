// Replaces a class of the maker's API-step library (apiautomator), which cannot be had: only the
// members the agent calls, doing the real work.
package com.draralio.apiautomator.entity;

import com.draralio.apiautomator.request.APIStepMockDataRequest;

import java.util.List;
import java.util.Map;

import lombok.Data;

/** The API step the web app sends: the request to make, and mock values for its variables. */
@Data
public class APIStepEntity {
  private String url;
  // GET, POST, PUT, PATCH, DELETE, HEAD or OPTIONS.
  private String method;
  private Map<String, String> headers;
  private String body;
  // Handed on to the execution settings as it came.
  private Map<String, Object> salesforceExecutionMetadata;
  private List<APIStepMockDataRequest> mockData;
}
