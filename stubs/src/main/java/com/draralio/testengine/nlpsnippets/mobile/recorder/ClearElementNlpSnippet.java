// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

public class ClearElementNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    findElement(by(elementCriteria())).clear();
  }
}
