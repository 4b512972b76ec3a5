/*
 * Checked exception that can carry an Appium session id and an ErrorCodes value alongside its
 * message and optional cause. Lombok adds getters, setters and a toString that includes both extra
 * fields.
 */
package com.draralio.agent.exception;

import com.draralio.testengine.nlpsnippets.constants.ErrorCodes;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AppiumCommandExecutionException extends Exception {
  /**
   * Stays null unless a constructor that takes it, or the setter, fills it in.
   */
  private String sessionId;
  /**
   * Stays null when unset; MobileInspectionExceptionHandler copies its name into the API error
   * only when it is present.
   */
  private ErrorCodes errorCode;

  public AppiumCommandExecutionException(String description) {
    super(description);
  }

  public AppiumCommandExecutionException(String description, Throwable e) {
    super(description, e);
  }

  public AppiumCommandExecutionException(String sessionId, String description, Throwable e) {
    super(description, e);
    this.sessionId = sessionId;
  }

  public AppiumCommandExecutionException(String sessionId, String description, Throwable e, ErrorCodes errorCode) {
    super(description, e);
    this.sessionId = sessionId;
    this.errorCode = errorCode;
  }

  public AppiumCommandExecutionException(String description, ErrorCodes errorCode) {
    super(description);
    this.errorCode = errorCode;
  }

  public AppiumCommandExecutionException(String sessionId, String message, ErrorCodes errorCode) {
    super(message);
    this.sessionId = sessionId;
    this.errorCode = errorCode;
  }
}
