package com.draralio.agent.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Test-engine tuning values; scheduling is enabled here so the agent.jobs.* crons run.
 */
@Data
@Configuration
@EnableScheduling
@ConfigurationProperties(prefix = "application")
public class ApplicationConfig {
  private Integer testCaseFetchWaitInterval;
  private Integer testCaseDefaultMaxTries;
}
