// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.remote.SupportsContextSwitching;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Finds the elements the criteria match and acts on the one at the index (0-based). With a web
 * view name the search runs in that context, and the session goes back to the native context
 * afterwards.
 */
public abstract class FindElementByIndexNlpSnippet extends NlpSnippet {

  protected abstract void act(WebElement element) throws Exception;

  @Override
  protected void execute() throws Exception {
    boolean switched = webViewName != null && !SnippetSupport.NATIVE_APP.equals(webViewName);
    if (switched) {
      ((SupportsContextSwitching) driver).context(webViewName);
    }
    try {
      List<WebElement> elements = driver.findElements(by(elementSearchCriteria));
      int at = index == null ? 0 : index;
      if (at < 0 || at >= elements.size()) {
        throw failure(ErrorCodes.ELEMENT_NOT_FOUND, "No element at index " + at + " for "
            + elementSearchCriteria.getFindByType() + " '" + elementSearchCriteria.getByValue() + "' ("
            + elements.size() + " found)");
      }
      act(elements.get(at));
    } finally {
      if (switched) {
        ((SupportsContextSwitching) driver).context(SnippetSupport.NATIVE_APP);
      }
    }
  }
}
