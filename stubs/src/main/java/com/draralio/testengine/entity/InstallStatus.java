// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * The state of an app install that callers poll.
 */
public enum InstallStatus {
  IN_PROGRESS, COMPLETED, FAILED
}
