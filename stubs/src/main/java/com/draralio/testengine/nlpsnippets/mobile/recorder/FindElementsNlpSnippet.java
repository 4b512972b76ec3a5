// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;

/**
 * Every element the criteria match, read into MobileElements; none found is an empty list, not a
 * failure.
 */
public class FindElementsNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    actualValue = driver.findElements(by(elementSearchCriteria)).stream()
        .map(element -> SnippetSupport.toMobileElement(element, platform))
        .toList();
  }
}
