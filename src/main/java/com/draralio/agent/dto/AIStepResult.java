/*
 * Holds the outcome of one executed step as a mutable bean with hand-written getters and setters
 * for each field. Lombok's @EqualsAndHashCode and @ToString generate equality, hashing and text
 * output from all ten fields. Callers fill it through the setters, in any order, and read it back
 * through the getters.
 */
package com.draralio.agent.dto;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality compares every field, including duration and screenshot, so two results for the same
 * step and outcome are unequal when their timings differ by even one unit; hashing follows the
 * same fields.
 */
@EqualsAndHashCode
@ToString
public class AIStepResult {
    private int stepNumber;
    private String manualStep;
    /**
     * A primitive boolean, so a freshly constructed result reads as failed until setSuccess(true)
     * is called.
     */
    private boolean success;
    private String error;
    private String actionPerformed;
    private String locatorType;
    /**
     * Read together with locatorType, which says how this value is to be interpreted.
     */
    private String locatorValue;
    private String reasoning;
    private String screenshot;
    /**
     * Primitive long, so it defaults to zero when unset, and equality treats an unset duration the
     * same as a recorded zero.
     */
    private long duration;
    
    public int getStepNumber() {
        return stepNumber;
    }
    
    public String getManualStep() {
        return manualStep;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getError() {
        return error;
    }
    
    public String getActionPerformed() {
        return actionPerformed;
    }
    
    public String getLocatorType() {
        return locatorType;
    }
    
    public String getLocatorValue() {
        return locatorValue;
    }
    
    public String getReasoning() {
        return reasoning;
    }
    
    public String getScreenshot() {
        return screenshot;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public void setStepNumber(final int stepNumber) {
        this.stepNumber = stepNumber;
    }
    
    public void setManualStep(final String manualStep) {
        this.manualStep = manualStep;
    }
    
    public void setSuccess(final boolean success) {
        this.success = success;
    }
    
    public void setError(final String error) {
        this.error = error;
    }
    
    public void setActionPerformed(final String actionPerformed) {
        this.actionPerformed = actionPerformed;
    }
    
    public void setLocatorType(final String locatorType) {
        this.locatorType = locatorType;
    }
    
    public void setLocatorValue(final String locatorValue) {
        this.locatorValue = locatorValue;
    }
    
    public void setReasoning(final String reasoning) {
        this.reasoning = reasoning;
    }
    
    public void setScreenshot(final String screenshot) {
        this.screenshot = screenshot;
    }
    
    public void setDuration(final long duration) {
        this.duration = duration;
    }
}
