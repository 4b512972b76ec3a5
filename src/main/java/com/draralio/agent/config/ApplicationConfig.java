package com.draralio.agent.config;

import com.draralio.threads.manager.service.ThreadManager;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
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
  /**
   * Bound from application.* keys; a field is null when its key is absent.
   */
  private Integer testCaseFetchWaitInterval;
  private Integer testCaseDefaultMaxTries;

  // The thread library's package lies outside the scanned ones, so its manager is declared here.
  @Bean
  public ThreadManager threadManager() {
    // One instance for the context, since a @Bean method in a @Configuration class is a singleton
    // by default.
    return new ThreadManager();
  }
}
