// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import java.util.Map;

/**
 * Presses the home button through XCUITest's mobile: pressButton.
 */
public class GoToHomeScreenNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    driver.executeScript("mobile: pressButton", Map.of("name", "home"));
  }
}
