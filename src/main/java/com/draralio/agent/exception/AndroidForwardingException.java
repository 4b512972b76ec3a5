/*
 * Checked exception carrying a message and an optional cause; callers must catch or declare it.
 */
package com.draralio.agent.exception;

public class AndroidForwardingException extends Exception {
    public AndroidForwardingException(String description) {
        super(description);
    }

    public AndroidForwardingException(String description, Throwable e) {
        super(description, e);
    }
}
