// Replaces the maker's test engine library, which cannot be had: how the run of an environment
// was started.
package com.draralio.testengine.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunMetaData {
  private Boolean isAdHocRun;
  private TriggerType triggerType;
}
