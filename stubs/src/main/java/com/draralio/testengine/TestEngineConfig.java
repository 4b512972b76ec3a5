// Replaces the maker's test engine library, which cannot be had: the settings the agent hands to
// the engine at start-up.
package com.draralio.testengine;

import com.draralio.testengine.constants.AgentType;

import java.awt.GraphicsEnvironment;

import lombok.Data;
import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;

@Log4j2
@Data
public class TestEngineConfig {
  private static final TestEngineConfig INSTANCE = new TestEngineConfig();

  private AgentType agentType;
  private String cloudServerUrl;
  private String browserstackMobileURL;
  private String browserstackWebURL;
  private String saucelabsSeleniumServerURL;
  private String saucelabsVideoURL;
  private String saucelabsConsoleLogURL;
  private String saucelabsNetworkLogURL;
  private String kobitonSessionsURL;
  private String lambdaSessionsURL;
  private String lambdaMobileSessionsURL;
  private Integer testCaseFetchWaitInterval;
  private Integer testCaseDefaultMaxTries;

  public static TestEngineConfig getInstance() {
    return INSTANCE;
  }

  /**
   * Dialogs and the desktop browser need a display; a headless or Docker agent has none, and
   * neither has one whose display cannot be reached.
   */
  public static boolean canShowUi() {
    if (GraphicsEnvironment.isHeadless() || Boolean.getBoolean("TS_IS_HEADLESS")
        || Boolean.getBoolean("TS_IS_DOCKER")) {
      return false;
    }
    try {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 0;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Called once all setters ran; URL builders append paths to the server URL, so a trailing slash
   * is dropped.
   */
  public void init() {
    cloudServerUrl = StringUtils.removeEnd(cloudServerUrl, "/");
    log.info("Test engine configured for {} agent, server {}", agentType, cloudServerUrl);
  }
}
