// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import org.openqa.selenium.WebElement;

public class FindElementByIndexAndClearNlpSnippet extends FindElementByIndexNlpSnippet {
  @Override
  protected void act(WebElement element) throws Exception {
    element.clear();
  }
}
