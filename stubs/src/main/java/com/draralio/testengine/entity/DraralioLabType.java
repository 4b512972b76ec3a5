// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * The vendors behind the maker's device lab; Apex is its own devices.
 */
public enum DraralioLabType {
  Apex, LambdaTest, BrowserStack
}
