package com.draralio.agent.initchecks;

import lombok.Getter;

/**
 * A check run once the agent's services are up; a failed one reports its error and message.
 */
@Getter
public abstract class PostCheck {
  protected String message;
  protected String error;

  /**
   * Returns false on failure. error and message are read only after this call, so it may set them
   * here.
   */
  public abstract boolean performCheck();
}
