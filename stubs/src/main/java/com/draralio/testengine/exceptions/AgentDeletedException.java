// Replaces the maker's test engine library, which cannot be had.
package com.draralio.testengine.exceptions;

import java.io.IOException;

/**
 * The server answered an agent's authenticated call with 410 Gone: the agent was deleted there.
 */
public class AgentDeletedException extends IOException {
  public AgentDeletedException(String message) {
    super(message);
  }
}
