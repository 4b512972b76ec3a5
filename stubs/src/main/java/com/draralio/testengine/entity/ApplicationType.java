// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * The kinds of application an execution or an app install is for; the predicates accept null.
 */
public enum ApplicationType {
  WebApplication, Salesforce, AndroidNative, IOSNative, WINDOWS, WINDOWS_ADVANCED;

  public String getName() {
    return name();
  }

  public static boolean isIOSNative(ApplicationType type) {
    return type == IOSNative;
  }

  public static boolean isMobileApp(ApplicationType type) {
    return type == AndroidNative || type == IOSNative;
  }

  public static boolean isWindows(ApplicationType type) {
    return type == WINDOWS || type == WINDOWS_ADVANCED;
  }
}
