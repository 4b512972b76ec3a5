// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;

/**
 * A PNG of the element, base64 without a data: prefix.
 */
public class ScreenshotXpathSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    if (webElement == null || webElement.getXpath() == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No element XPath given");
    }
    actualValue = driver.findElement(By.xpath(webElement.getXpath())).getScreenshotAs(OutputType.BASE64);
  }
}
