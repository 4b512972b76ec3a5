// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.mobile.recorder;

import com.draralio.testengine.entity.Platform;
import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

/**
 * The shortest XPath built from the element's own attributes that matches exactly one element on
 * the screen; the element's absolute XPath when none does.
 */
public class GetUniqueXpathSnippet extends NlpSnippet {
  @Override
  protected void execute() throws Exception {
    if (webElement == null) {
      throw failure(ErrorCodes.INVALID_TEST_DATA, "No element given");
    }
    String type = StringUtils.defaultIfBlank(webElement.getType(), "*");
    List<String> candidates = new ArrayList<>();
    if (platform == Platform.iOS) {
      add(candidates, type, "name", webElement.getName());
      add(candidates, type, "label", webElement.getLabel());
      add(candidates, type, "value", webElement.getValue());
    } else {
      add(candidates, type, "resource-id", webElement.getResourceId());
      add(candidates, type, "content-desc", webElement.getContentDesc());
      add(candidates, type, "text", webElement.getText());
    }
    for (String candidate : candidates) {
      if (driver.findElements(By.xpath(candidate)).size() == 1) {
        actualValue = candidate;
        return;
      }
    }
    actualValue = webElement.getXpath();
  }

  private static void add(List<String> candidates, String type, String attribute, String value) {
    if (StringUtils.isNotBlank(value)) {
      candidates.add("//" + type + "[@" + attribute + "=" + xpathLiteral(value) + "]");
    }
  }
}
