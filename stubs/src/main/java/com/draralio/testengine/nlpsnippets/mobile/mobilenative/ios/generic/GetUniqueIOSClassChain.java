// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import io.appium.java_client.AppiumBy;

import java.util.List;

import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebElement;

/**
 * The class chain **&#47;type[`predicate`] of the element; when it matches more than one element,
 * the one at the element's position is picked with a 1-based [n]. Null when nothing matches.
 */
public class GetUniqueIOSClassChain extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    if (webElement == null || webElement.getType() == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No element type given");
    }
    String chain = "**/" + webElement.getType()
        + (webElement.getPredicateString() != null ? "[`" + webElement.getPredicateString() + "`]" : "");
    List<WebElement> matches = driver.findElements(AppiumBy.iOSClassChain(chain));
    actualValue = null;
    if (matches.size() == 1) {
      actualValue = chain;
      return;
    }
    for (int i = 0; i < matches.size(); i++) {
      Rectangle rect = matches.get(i).getRect();
      if (webElement.getX1() != null && rect.getX() == webElement.getX1() && rect.getY() == webElement.getY1()) {
        actualValue = chain + "[" + (i + 1) + "]";
        return;
      }
    }
  }
}
