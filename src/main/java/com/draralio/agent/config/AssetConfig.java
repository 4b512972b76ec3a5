/*
 * Holds the device and browser lab endpoint URLs that Spring binds from the asset.* properties,
 * one String per endpoint, for the test engine to read through the generated getters; a property
 * left unset leaves its field null.
 */
package com.draralio.agent.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Endpoints of the device and browser labs that the test engine reaches.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "asset")
public class AssetConfig {
  private String browserstackMobileURL;
  private String browserstackWebURL;
  private String saucelabsSeleniumServerURL;
  private String saucelabsVideoURL;
  private String saucelabsConsoleLogURL;
  private String saucelabsNetworkLogURL;
  private String kobitonSessionsURL;
  private String lambdaSessionsURL;
  private String lambdaMobileSessionsUrl;
}
