/*
 * Checked exception carrying a message and an optional cause; callers must catch or declare it.
 */
package com.draralio.agent.exception;

public class DeviceContainerException extends Exception {

    public DeviceContainerException(String description) {
        super(description);
    }

    public DeviceContainerException(String description, Throwable e) {
        super(description, e);
    }

}
