// Replaces the maker's test engine library, which cannot be had: a plain stand-in for its test
// runner. It holds the process-wide stop flag that running executions read.
package com.draralio.testengine.runners;

public class TestDeviceRunner {
  private static volatile boolean stopped;

  public static void setStoppedStatus() {
    stopped = true;
  }

  public static boolean isStopped() {
    return stopped;
  }
}
