// Replaces the maker's test engine library, which cannot be had: one environment of an execution
// as the cloud sends it; only the fields the agent reads.
package com.draralio.testengine.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentEntity {
  private String name;
  private EnvSettings envSettings;
  private Long environmentResultId;
  private ExecutionLabType executionLabType;
  private ApplicationType applicationType;
  private Boolean runInWebDebug;
  // The agent's id of the device the run uses, when it uses one.
  private String agentDeviceUuid;
  private RunMetaData runMetaData;
  // Passed on as they came: the WDA details become the agent's IosWdaResponseDTO, the driver
  // session request the desired capabilities of the session the run opens.
  private Map<String, Object> iosWdaDetails;
  private Map<String, Object> driverSessionRequest;
}
