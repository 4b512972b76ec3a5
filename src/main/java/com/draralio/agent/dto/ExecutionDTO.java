package com.draralio.agent.dto;

import com.draralio.testengine.entity.EnvironmentEntity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * The cloud's answer to an execution fetch: the environments this agent is to run now.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExecutionDTO {
  /**
   * Other fields of the answer are skipped rather than rejected.
   */
  private List<EnvironmentEntity> environments;
}
