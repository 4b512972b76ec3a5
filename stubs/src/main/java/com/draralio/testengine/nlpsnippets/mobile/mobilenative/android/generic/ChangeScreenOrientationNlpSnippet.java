// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.android.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import org.openqa.selenium.ScreenOrientation;

import io.appium.java_client.remote.SupportsRotation;

/**
 * Turns the screen to the other orientation (portrait to landscape and back); serves iOS too.
 */
public class ChangeScreenOrientationNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    SupportsRotation rotation = (SupportsRotation) driver;
    rotation.rotate(rotation.getOrientation() == ScreenOrientation.PORTRAIT
        ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
  }
}
