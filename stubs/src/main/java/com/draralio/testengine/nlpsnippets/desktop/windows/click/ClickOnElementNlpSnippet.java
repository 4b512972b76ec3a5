// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows.click;

public class ClickOnElementNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.recorder.InspectorTapOnElement {
}
