// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.exceptions;

public class TestEngineException extends Exception {
  public TestEngineException(String message) {
    super(message);
  }

  public TestEngineException(String message, Throwable cause) {
    super(message, cause);
  }
}
