// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import java.util.List;

/**
 * Swipes through the given points in order; empty slots of the array are skipped.
 */
public class SwipeNlpSnippet extends NlpSnippet {
  private TapPoint[] tapPoints;

  public void setTapPoints(TapPoint... tapPoints) {
    this.tapPoints = tapPoints;
  }

  @Override
  protected void execute() throws Exception {
    List<TapPoint> points = SnippetSupport.present(tapPoints);
    if (points.size() < 2) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "A swipe needs at least two points, got " + points.size());
    }
    SnippetSupport.swipe(driver, points);
  }
}
