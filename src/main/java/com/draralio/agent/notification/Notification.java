package com.draralio.agent.notification;

import lombok.Getter;

/**
 * A message for the user; the error code picks the help page it links to.
 */
@Getter
public class Notification {
  public enum MessageType {
    DANGER
  }

  private final String title;
  private final String message;
  private final MessageType type;
  private String errorCode;
  private boolean persistent;

  public Notification(String title, String message, MessageType type) {
    this.title = title;
    this.message = message;
    this.type = type;
  }

  public Notification withErrorCode(String errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  /**
   * Kept on screen until the user closes it, instead of closing by itself.
   */
  public Notification persist() {
    this.persistent = true;
    return this;
  }
}
