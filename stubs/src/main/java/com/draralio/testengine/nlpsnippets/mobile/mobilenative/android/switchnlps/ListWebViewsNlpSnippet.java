// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.model.WebViewContext;

import io.appium.java_client.remote.SupportsContextSwitching;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session's contexts other than the native one, as a Set of WebViewContext; serves iOS too.
 */
public class ListWebViewsNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    Set<WebViewContext> webViews = new LinkedHashSet<>();
    for (String name : ((SupportsContextSwitching) driver).getContextHandles()) {
      if (!SnippetSupport.NATIVE_APP.equals(name)) {
        webViews.add(new WebViewContext(name, null, null));
      }
    }
    actualValue = webViews;
  }
}
