/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.draralio.agent.exception;

public class InvalidParameterException extends RuntimeException{
    public InvalidParameterException(String message) {
        super(message);
    }
}
