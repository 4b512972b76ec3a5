// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows.app;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.AppiumBy;
import io.appium.java_client.windows.WindowsDriver;
import io.appium.java_client.windows.options.WindowsOptions;

import java.net.URL;

import lombok.Getter;
import lombok.Setter;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Opens a new session on the top-level window of the named application, found from the current
 * session; the new session is on WinAppDriver (or, without its URL, on the remote server).
 */
@Getter
@Setter
public class SwitchToSelectedApplicationNlpSnippet extends NlpSnippet {
  private URL remoteServerURL;
  private URL winAppDriverUrl;
  private String applicationName;
  private RemoteWebDriver remoteWebDriver;

  @Override
  protected void execute() throws Exception {
    if (applicationName == null || applicationName.isBlank()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No application name given");
    }
    URL url = winAppDriverUrl != null ? winAppDriverUrl : remoteServerURL;
    if (url == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No server to open the application's session on");
    }
    String handle = driver.findElement(AppiumBy.name(applicationName)).getAttribute("NativeWindowHandle");
    String topLevelWindow = Integer.toHexString(Integer.parseInt(handle.trim()));
    remoteWebDriver = new WindowsDriver(url, new WindowsOptions().setAppTopLevelWindow(topLevelWindow));
    actualValue = remoteWebDriver;
  }
}
