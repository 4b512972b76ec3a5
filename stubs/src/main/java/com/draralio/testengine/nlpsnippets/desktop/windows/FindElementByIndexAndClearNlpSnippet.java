// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows;

public class FindElementByIndexAndClearNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.recorder.FindElementByIndexAndClearNlpSnippet {
}
