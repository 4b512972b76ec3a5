// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.exceptions;

public class DraralioDriverSessionNotFoundException extends Exception {
  public DraralioDriverSessionNotFoundException(String message) {
    super(message);
  }
}
