// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.mobilenative.ios.generic;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import io.appium.java_client.AppiumBy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The first iOS predicate string, of the element's name, label or value alone, all of them, or
 * all of them with its type, that matches exactly one element on the screen; null when none does.
 */
public class GetUniquePredicateString extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    if (webElement == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No element given");
    }
    List<String> candidates = new ArrayList<>();
    add(candidates, "name", webElement.getName());
    add(candidates, "label", webElement.getLabel());
    add(candidates, "value", webElement.getValue());
    String own = webElement.getPredicateString();
    if (own != null && !candidates.contains(own)) {
      candidates.add(own);
    }
    if (own != null && StringUtils.isNotBlank(webElement.getType())) {
      candidates.add("type == " + MobileElement.quote(webElement.getType()) + " AND " + own);
    }
    actualValue = null;
    for (String candidate : candidates) {
      if (driver.findElements(AppiumBy.iOSNsPredicateString(candidate)).size() == 1) {
        actualValue = candidate;
        return;
      }
    }
  }

  private static void add(List<String> candidates, String attribute, String value) {
    if (StringUtils.isNotBlank(value)) {
      candidates.add(attribute + " == " + MobileElement.quote(value));
    }
  }
}
