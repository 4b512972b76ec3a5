// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

/**
 * Types the test data into the element the element properties map locates.
 */
public class SendKeysNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String text = testData();
    if (text == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No text to type");
    }
    findElement(by(elementCriteria())).sendKeys(text);
  }
}
