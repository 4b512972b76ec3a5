/*
 * Names the two kinds of run: a test execution or mobile inspection.
 */
package com.draralio.agent.constants;

public enum RunType {
    EXECUTION,
    MOBILE_INSPECTION
}
