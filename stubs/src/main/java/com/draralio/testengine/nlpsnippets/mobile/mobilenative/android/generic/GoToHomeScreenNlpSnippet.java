// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import io.appium.java_client.android.nativekey.AndroidKey;
import io.appium.java_client.android.nativekey.KeyEvent;
import io.appium.java_client.android.nativekey.PressesKey;

/**
 * Presses the Android HOME key.
 */
public class GoToHomeScreenNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    ((PressesKey) driver).pressKey(new KeyEvent(AndroidKey.HOME));
  }
}
