// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.nlpsnippets.desktop.windows.app;

import com.draralio.testengine.nlpsnippets.NlpSnippet;

import java.util.List;

import lombok.Getter;
import org.openqa.selenium.By;

/**
 * The names of the desktop's top-level windows, as a session on the desktop root sees them.
 */
@Getter
public class FindAllOpenedApplicationsNlpSnippet extends NlpSnippet {
  private List<String> applicationContexts;

  @Override
  protected void execute() throws Exception {
    applicationContexts = driver.findElements(By.xpath("/*/Window")).stream()
        .map(window -> window.getAttribute("Name"))
        .filter(name -> name != null && !name.isBlank())
        .toList();
    actualValue = applicationContexts;
  }
}
