/*
 * Checked exception carrying a message and an optional cause; callers must catch or declare it.
 */
package com.draralio.agent.exception;

public class AdbCommandExecutionException extends Exception {

    public AdbCommandExecutionException(String description) {
        super(description);
    }

    public AdbCommandExecutionException(String description, Throwable e) {
        super(description, e);
    }

}
