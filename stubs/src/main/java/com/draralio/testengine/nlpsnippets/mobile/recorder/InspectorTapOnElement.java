// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

/**
 * Taps the element the element properties map locates, in the context the session is in.
 */
public class InspectorTapOnElement extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    findElement(by(elementCriteria())).click();
  }
}
