// Replaces the maker's test engine library, which cannot be had: whether a step-debugging window
// is attached to this agent. The debugger services' stand-ins speak no protocol, so no window
// ever attaches.
package com.draralio.testengine.service.debugger.state;

public class DebuggerStateService {
  private DebuggerStateService() {
  }

  public static boolean isDebuggingWindowOpen() {
    return false;
  }
}
