// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import io.appium.java_client.HidesKeyboard;

/**
 * Hides the on-screen keyboard; fails when none is shown (the driver says so).
 */
public class HideKeyboardNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    ((HidesKeyboard) driver).hideKeyboard();
  }
}
