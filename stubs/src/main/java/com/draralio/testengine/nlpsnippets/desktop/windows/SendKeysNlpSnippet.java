// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows;

/**
 * Waits up to the timeout for the element, then types the test data into it.
 */
public class SendKeysNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.recorder.SendKeysNlpSnippet {
}
