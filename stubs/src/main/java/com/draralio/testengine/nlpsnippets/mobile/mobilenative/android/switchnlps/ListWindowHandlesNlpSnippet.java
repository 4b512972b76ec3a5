// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.model.WebViewWindowHandles;

import io.appium.java_client.remote.SupportsContextSwitching;

import java.util.ArrayList;
import java.util.List;

/**
 * For each web view context, its windows with their titles and URLs; the session is back in the
 * native context afterwards. Serves iOS too.
 */
public class ListWindowHandlesNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    SupportsContextSwitching contexts = (SupportsContextSwitching) driver;
    List<WebViewWindowHandles> result = new ArrayList<>();
    try {
      for (String name : contexts.getContextHandles()) {
        if (SnippetSupport.NATIVE_APP.equals(name)) {
          continue;
        }
        contexts.context(name);
        List<String> handles = new ArrayList<>(driver.getWindowHandles());
        List<String> titles = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        for (String handle : handles) {
          driver.switchTo().window(handle);
          titles.add(driver.getTitle());
          urls.add(driver.getCurrentUrl());
        }
        result.add(new WebViewWindowHandles(name, handles, titles, urls));
      }
    } finally {
      contexts.context(SnippetSupport.NATIVE_APP);
    }
    actualValue = result;
  }
}
