// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows;

import com.draralio.testengine.nlpsnippets.NlpSnippet;
import com.draralio.testengine.nlpsnippets.SnippetSupport;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebElement;

/**
 * Every element the criteria match, read with the UI Automation property names WinAppDriver
 * answers (the type is the control type, the element's tag).
 */
public class FindElementsNlpSnippet extends NlpSnippet {
  private static final List<String> PROPERTIES =
      List.of("Name", "AutomationId", "ClassName", "LocalizedControlType", "IsEnabled", "IsOffscreen");

  @Override
  protected void execute() throws Exception {
    actualValue = driver.findElements(by(elementSearchCriteria)).stream().map(this::read).toList();
  }

  private MobileElement read(WebElement element) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    for (String property : PROPERTIES) {
      String value = element.getAttribute(property);
      if (value != null) {
        attributes.put(property, value);
      }
    }
    MobileElement mobileElement = new MobileElement();
    SnippetSupport.fill(mobileElement, attributes);
    mobileElement.setType(element.getTagName());
    SnippetSupport.setRect(mobileElement, element.getRect());
    mobileElement.setAttributes(attributes);
    return mobileElement;
  }
}
