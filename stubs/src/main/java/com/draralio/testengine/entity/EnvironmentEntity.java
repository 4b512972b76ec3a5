// Replaces the maker's test engine library, which cannot be had: one environment of an execution
// as the cloud sends it; only the fields the agent reads.
package com.draralio.testengine.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvironmentEntity {
  private String name;
  private EnvSettings envSettings;
}
