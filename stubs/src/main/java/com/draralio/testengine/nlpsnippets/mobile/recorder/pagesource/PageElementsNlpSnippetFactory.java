// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource;

import com.draralio.testengine.entity.Platform;

import org.openqa.selenium.remote.RemoteWebDriver;

public final class PageElementsNlpSnippetFactory {
  private PageElementsNlpSnippetFactory() {
  }

  public static PageElementsNlpSnippet getSnippet(Platform platform, RemoteWebDriver driver) {
    return getSnippet(platform, driver, null, null);
  }

  public static PageElementsNlpSnippet getSnippet(Platform platform, RemoteWebDriver driver, String contextName,
                                                  String windowHandleTitle) {
    PageElementsNlpSnippet snippet = new PageElementsNlpSnippet();
    snippet.setPlatform(platform);
    snippet.setDriver(driver);
    snippet.setContextName(contextName);
    snippet.setWindowHandleTitle(windowHandleTitle);
    return snippet;
  }
}
