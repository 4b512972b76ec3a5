// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import io.appium.java_client.remote.SupportsRotation;

/**
 * The screen's orientation (a ScreenOrientation); serves iOS too.
 */
public class GetScreenOrientationNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    actualValue = ((SupportsRotation) driver).getOrientation();
  }
}
