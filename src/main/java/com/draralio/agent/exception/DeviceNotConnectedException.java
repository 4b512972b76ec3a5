/*
 * Checked exception carrying a message and an optional cause; callers must catch or declare it.
 */
package com.draralio.agent.exception;

public class DeviceNotConnectedException extends Exception {
    public DeviceNotConnectedException(String description) {
        super(description);
    }

    public DeviceNotConnectedException(String description, Throwable e) {
        super(description, e);
    }
}
