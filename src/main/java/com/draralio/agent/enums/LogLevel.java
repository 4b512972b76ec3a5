package com.draralio.agent.enums;

import org.apache.logging.log4j.Level;

/**
 * The log level the server asks the agent to log at; its Log4j level is what gets stored.
 */
public enum LogLevel {
  ERROR, WARN, INFO, DEBUG, TRACE;

  public Level getLevel() {
    // Works because every constant's name is also a standard Log4j level name.
    return Level.valueOf(name());
  }
}
