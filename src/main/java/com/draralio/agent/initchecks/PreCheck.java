package com.draralio.agent.initchecks;

import lombok.Getter;

/**
 * A check run before the web server starts; a failed one reports its error and message.
 */
@Getter
public abstract class PreCheck {
  protected String message;
  protected String error;

  /**
   * Returns false on failure. error and message are read only after this call, so it may set them
   * here.
   */
  public abstract boolean performCheck();
}
