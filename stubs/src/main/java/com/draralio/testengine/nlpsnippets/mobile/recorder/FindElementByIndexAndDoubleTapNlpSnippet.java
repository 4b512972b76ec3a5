// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.SnippetSupport;
import org.openqa.selenium.WebElement;

public class FindElementByIndexAndDoubleTapNlpSnippet extends FindElementByIndexNlpSnippet {
  @Override
  protected void act(WebElement element) throws Exception {
    SnippetSupport.doubleTap(driver, element, 0, 0);
  }
}
