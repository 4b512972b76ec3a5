// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.utilities;

public class StringUtils {
  private StringUtils() {
  }

  public static boolean isEmpty(String value) {
    return org.apache.commons.lang3.StringUtils.isEmpty(value);
  }
}
