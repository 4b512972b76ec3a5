// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets;

import com.draralio.testengine.constants.NlpSnippetResult;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * One step run on a driver session.
 */
public interface INLPSnippet {
  void setDriver(RemoteWebDriver driver);

  NlpSnippetResult run();

  String getErrorMessage();

  ErrorCodes getErrorCode();
}
