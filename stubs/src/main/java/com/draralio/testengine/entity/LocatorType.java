// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * How a recorded or searched element is located.
 */
public enum LocatorType {
  ACCESSIBILITY_ID, RESOURCE_ID, ID, XPATH, CLASS_NAME, NAME
}
