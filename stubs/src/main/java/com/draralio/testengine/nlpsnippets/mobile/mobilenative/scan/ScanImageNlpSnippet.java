// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.scan;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

/**
 * Feeds an image to the device camera. Only lab devices can: the media reference says which lab
 * (bs:// BrowserStack, lt:// LambdaTest), and each lab takes its own executor command.
 */
public class ScanImageNlpSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    String media = testData();
    if (media == null || media.isBlank()) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No image given");
    }
    if (media.startsWith("bs://")) {
      driver.executeScript("browserstack_executor: {\"action\":\"cameraImageInjection\",\"arguments\":{\"imageUrl\":\""
          + media + "\"}}");
    } else if (media.startsWith("lt://")) {
      driver.executeScript("lambda-image-injection=" + media);
    } else {
      throw failure(ErrorCodes.UNSUPPORTED_OPERATION,
          "Camera image injection needs a BrowserStack or LambdaTest device; this device cannot take " + media);
    }
  }
}
