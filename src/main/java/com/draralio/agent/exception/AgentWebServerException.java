/*
 * Checked exception with a message and an optional cause, which callers must catch or declare.
 */
package com.draralio.agent.exception;

public class AgentWebServerException extends Exception {

    public AgentWebServerException(String description) {
        super(description);
    }

    public AgentWebServerException(String description, Throwable e) {
        super(description, e);
    }
}
