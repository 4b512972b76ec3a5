// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.app;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.InteractsWithApps;
import io.appium.java_client.android.AndroidDriver;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens "package:activity" (either part may read "null"): on Android with an activity, starts
 * that activity; otherwise brings the package's app to the foreground.
 */
public class OpenAppNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String data = StringUtils.defaultString(testData());
    int colon = data.indexOf(':');
    String packageName = colon < 0 ? data : data.substring(0, colon);
    String activity = colon < 0 ? null : data.substring(colon + 1);
    if (StringUtils.isBlank(packageName) || "null".equals(packageName)) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No package given");
    }
    if (driver instanceof AndroidDriver && StringUtils.isNotBlank(activity) && !"null".equals(activity)) {
      driver.executeScript("mobile: startActivity", Map.of("intent", packageName + "/" + activity, "wait", true));
    } else {
      ((InteractsWithApps) driver).activateApp(packageName);
    }
  }
}
