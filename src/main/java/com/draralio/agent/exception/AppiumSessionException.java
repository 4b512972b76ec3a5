/*
 * Checked exception holding a message and an optional cause; callers must catch or declare it.
 */
package com.draralio.agent.exception;

public class AppiumSessionException extends Exception {
    public AppiumSessionException(String description) {
        super(description);
    }

    public AppiumSessionException(String description, Throwable e) {
        super(description, e);
    }
}
