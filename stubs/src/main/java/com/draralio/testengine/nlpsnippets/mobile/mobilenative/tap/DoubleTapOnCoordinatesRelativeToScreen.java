// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.tap;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Double-taps the screen point the test data gives as "x,y" in pixels (brackets, semicolons or
 * spaces also do).
 */
public class DoubleTapOnCoordinatesRelativeToScreen extends NlpSnippet {
  private static final Pattern POINT = Pattern.compile("^[\\[(]?\\s*(\\d+)\\s*[,; ]\\s*(\\d+)\\s*[\\])]?$");

  @Override
  protected void execute() throws Exception {
    String data = testData();
    Matcher matcher = POINT.matcher(data == null ? "" : data.trim());
    if (!matcher.matches()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "Coordinates '" + data + "' are not x,y");
    }
    SnippetSupport.doubleTap(driver, null, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
  }
}
