// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.app;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.InteractsWithApps;

/**
 * Brings the app of the test data's bundle id (or Android package) to the foreground.
 */
public class OpenAppUsingBundleIDNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String bundleId = testData();
    if (bundleId == null || bundleId.isBlank()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No bundle id given");
    }
    ((InteractsWithApps) driver).activateApp(bundleId);
  }
}
