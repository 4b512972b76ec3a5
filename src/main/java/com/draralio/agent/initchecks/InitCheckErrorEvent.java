package com.draralio.agent.initchecks;

import com.draralio.agent.initchecks.communicator.InitCheckErrorCommunicator;

/**
 * Raised when checks failed: the errors reach the log and, where a UI can show, the checks dialog.
 */
public class InitCheckErrorEvent {

  /**
   * Each raise builds a fresh communicator; nothing is kept between raises.
   */
  public void raise() {
    new InitCheckErrorCommunicator().show();
  }
}
