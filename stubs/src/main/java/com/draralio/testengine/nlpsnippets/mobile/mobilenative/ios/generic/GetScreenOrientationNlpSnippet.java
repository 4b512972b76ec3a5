// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic;

public class GetScreenOrientationNlpSnippet extends com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic.GetScreenOrientationNlpSnippet {
}
