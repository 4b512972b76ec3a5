// Replaces the maker's test engine library, which cannot be had: an environment's run settings;
// only the fields the agent reads or sets.
package com.draralio.testengine.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnvSettings {
  // A Browsers constant's name.
  private String browser;
  private String browserVersion;
}
