// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows;

/**
 * The window's element tree from WinAppDriver's page source, whose tags are control types and
 * whose attributes are UI Automation properties.
 */
public class PageElementsNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.recorder.pagesource.PageElementsNlpSnippet {
  public PageElementsNlpSnippet() {
  }
}
