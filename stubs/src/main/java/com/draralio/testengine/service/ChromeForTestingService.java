// Replaces the maker's test engine library, which cannot be had: where Chrome for Testing lives.
package com.draralio.testengine.service;

import java.io.File;

public class ChromeForTestingService {
  /**
   * Relative to the agent's root folder: the agent unpacks Chrome for Testing into
   * <browsers folder>/chrome_for_testing, and the browsers folder is <root>/browsers.
   */
  public static final String CHROME_FOR_TESTING_DIR = "browsers" + File.separator + "chrome_for_testing";

  private ChromeForTestingService() {
  }
}
