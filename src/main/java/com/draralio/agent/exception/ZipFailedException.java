/*
 * Checked exception whose only constructor needs both a message and a cause.
 */
package com.draralio.agent.exception;

public class ZipFailedException extends Exception {
    public ZipFailedException(String description, Throwable e) {
        super(description, e);
    }
}
