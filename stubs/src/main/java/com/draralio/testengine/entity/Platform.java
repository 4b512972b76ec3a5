// Replaces the maker's test engine library, which cannot be had: the mobile platforms the agent
// names.
package com.draralio.testengine.entity;

public enum Platform {
  Android, iOS
}
