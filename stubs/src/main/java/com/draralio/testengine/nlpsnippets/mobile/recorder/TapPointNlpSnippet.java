// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import lombok.Setter;

/**
 * Taps one point of the screen.
 */
@Setter
public class TapPointNlpSnippet extends NlpSnippet {
  private TapPoint tapPoint;

  @Override
  protected void execute() throws Exception {
    if (tapPoint == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No point to tap");
    }
    SnippetSupport.tap(driver, tapPoint.getX(), tapPoint.getY());
  }
}
