// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches to the window at the index (0-based, as the handles list gives them) of the context
 * the session is in. Serves iOS too.
 */
public class SwitchToWindowByIndexNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String data = testData();
    int index;
    try {
      index = Integer.parseInt(data == null ? "" : data.trim());
    } catch (NumberFormatException e) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "Window index '" + data + "' is not a number");
    }
    List<String> handles = new ArrayList<>(driver.getWindowHandles());
    if (index < 0 || index >= handles.size()) {
      throw failure(ErrorCodes.WINDOW_HANDLE_NOT_FOUND, "No window at index " + index + " (" + handles.size() + " windows)");
    }
    driver.switchTo().window(handles.get(index));
  }
}
