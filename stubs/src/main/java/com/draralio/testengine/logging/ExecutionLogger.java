// Replaces the maker's test engine library, which cannot be had: the engine's logger, here
// handing on to Log4j2.
package com.draralio.testengine.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecutionLogger {
  private final Logger logger;

  private ExecutionLogger(Logger logger) {
    this.logger = logger;
  }

  public static ExecutionLogger create(Class<?> type) {
    return new ExecutionLogger(LogManager.getLogger(type));
  }

  public void tsinfo(String message, Object... args) {
    logger.info(message, args);
  }

  public void tswarn(String message, Object... args) {
    logger.warn(message, args);
  }

  public void tsdebug(String message, Object... args) {
    logger.debug(message, args);
  }

  public void tserror(String message, Object... args) {
    logger.error(message, args);
  }
}
