// Replaces the maker's test engine library, which cannot be had: where a run's browsers or
// devices are; the constants the agent names.
package com.draralio.testengine.entity;

public enum ExecutionLabType {
  Hybrid, DraralioLab, BrowserStack, SauceLabs, LambdaTest;

  public String getDispName() {
    return name();
  }
}
