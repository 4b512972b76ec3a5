// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * Where an execution runs. Every DraralioLabType other than Apex has a constant of the same name
 * here, since callers convert one into the other by name.
 */
public enum ExecutionLabType {
  Hybrid("Hybrid"), DraralioLab("Draralio Lab"), LambdaTest("LambdaTest"), BrowserStack("BrowserStack"),
  SauceLabs("Sauce Labs");

  private final String dispName;

  ExecutionLabType(String dispName) {
    this.dispName = dispName;
  }

  public String getDispName() {
    return dispName;
  }

  /**
   * An Apex session runs on the maker's own devices, whose vendor the session id does not name
   * here; such a session takes its media from the lab's pre-signed URL, like any lab without
   * stored app ids.
   */
  public static ExecutionLabType resolveApexLabType(String sessionId) {
    return DraralioLab;
  }
}
