/*
 * Checked exception with only a message, such as prepare's unattached-device error.
 */
package com.draralio.agent.exception;

public class DraralioException extends Exception {
  public DraralioException(String message) {
    super(message);
  }
}
