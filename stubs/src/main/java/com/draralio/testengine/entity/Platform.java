// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.entity;

/**
 * The names travel in JSON as they are spelled here.
 */
public enum Platform {
  Android, iOS
}
