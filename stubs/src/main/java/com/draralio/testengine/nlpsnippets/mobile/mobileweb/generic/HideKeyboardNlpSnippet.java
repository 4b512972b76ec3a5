// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobileweb.generic;

public class HideKeyboardNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic.HideKeyboardNlpSnippet {
}
