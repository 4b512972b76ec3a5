/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.draralio.agent.exception;

public class NotEnabledException extends RuntimeException {
    public NotEnabledException(String message) {
        super(message);
    }
}
