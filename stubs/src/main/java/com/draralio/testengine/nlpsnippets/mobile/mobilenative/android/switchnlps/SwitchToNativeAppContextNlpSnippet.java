// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;

import io.appium.java_client.remote.SupportsContextSwitching;

public class SwitchToNativeAppContextNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    ((SupportsContextSwitching) driver).context(SnippetSupport.NATIVE_APP);
  }
}
