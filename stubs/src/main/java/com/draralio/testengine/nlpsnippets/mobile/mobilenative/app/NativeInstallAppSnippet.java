// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.app;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.InteractsWithApps;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Installs the app at the test data's app-path (a URL Appium downloads itself, or a lab's app
 * id) on the session's device.
 */
@Getter
@Setter
public class NativeInstallAppSnippet extends NlpSnippet {
  private Map<String, String> envSettings;

  @Override
  protected void execute() throws Exception {
    String appPath = testData("app-path");
    if (appPath == null || appPath.isBlank()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No app to install");
    }
    try {
      ((InteractsWithApps) driver).installApp(appPath);
    } catch (RuntimeException e) {
      throw failure(ErrorCodes.APP_INSTALL_FAILED, e.getMessage());
    }
  }
}
