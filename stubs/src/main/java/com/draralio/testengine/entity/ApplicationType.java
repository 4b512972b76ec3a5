// Replaces the maker's test engine library, which cannot be had: the kinds of application a run
// or a session tests; the constants the agent names.
package com.draralio.testengine.entity;

public enum ApplicationType {
  WebApplication, Salesforce, IOSNative, WINDOWS, WINDOWS_ADVANCED;

  public String getName() {
    return name();
  }

  // The predicates take null (an environment without an application type) as false.
  public static boolean isIOSNative(ApplicationType type) {
    return type == IOSNative;
  }

  public static boolean isMobileApp(ApplicationType type) {
    return type == IOSNative;
  }

  // WINDOWS runs through WinAppDriver; WINDOWS_ADVANCED through the agent's own automation
  // server, which a WinAppDriver reset does not touch.
  public static boolean isWindows(ApplicationType type) {
    return type == WINDOWS;
  }
}
