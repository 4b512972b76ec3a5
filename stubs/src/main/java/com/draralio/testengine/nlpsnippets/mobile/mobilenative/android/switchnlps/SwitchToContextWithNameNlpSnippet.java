// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.remote.SupportsContextSwitching;

import java.util.Set;

/**
 * Switches to the context the test data names; serves iOS too.
 */
public class SwitchToContextWithNameNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String name = testData();
    SupportsContextSwitching contexts = (SupportsContextSwitching) driver;
    Set<String> available = contexts.getContextHandles();
    if (name == null || !available.contains(name)) {
      throw failure(ErrorCodes.CONTEXT_NOT_FOUND, "No context named '" + name + "'; the session has " + available);
    }
    contexts.context(name);
  }
}
