// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.switchnlps;

public class SwitchToWindowByIndexNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.switchnlps.SwitchToWindowByIndexNlpSnippet {
}
