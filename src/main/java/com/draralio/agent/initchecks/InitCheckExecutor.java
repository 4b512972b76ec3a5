/*
 * Runs one set of checks per run method and logs each result. Each failure is stored as a
 * CheckError in the process-wide InitCheckErrors, and the error event is raised once if any check
 * failed. Which set an instance holds depends on the constructor used.
 */
package com.draralio.agent.initchecks;

import java.util.List;

import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs the checks it is given: pre-checks built by the start-up handler before the context is
 * relied on, post-checks as the context's beans. Every failure is recorded, then reported once.
 */
@Log4j2
@Component
public class InitCheckExecutor {
  private final PreCheck[] preChecks;
  private final List<PostCheck> postChecks;
  private final InitCheckErrorEvent errorEvent;

  public InitCheckExecutor(PreCheck[] preChecks, InitCheckErrorEvent errorEvent) {
    this.preChecks = preChecks;
    this.postChecks = List.of();
    this.errorEvent = errorEvent;
  }

  /**
   * Spring builds the bean through this constructor, with every PostCheck bean; the other
   * constructor is for code that passes pre-checks and an event itself.
   */
  @Autowired
  public InitCheckExecutor(List<PostCheck> postChecks) {
    this.preChecks = new PreCheck[0];
    this.postChecks = postChecks;
    this.errorEvent = new InitCheckErrorEvent();
  }

  public void preChecksRun() {
    boolean failed = false;
    for (PreCheck check : preChecks) {
      // The |= still calls performCheck on every check after a failure, so all failures are
      // recorded, not just the first.
      failed |= !passes(check.getClass().getSimpleName(), check.performCheck(), check.getError(), check.getMessage());
    }
    report(failed);
  }

  public void postChecksRun() {
    boolean failed = false;
    for (PostCheck check : postChecks) {
      failed |= !passes(check.getClass().getSimpleName(), check.performCheck(), check.getError(), check.getMessage());
    }
    report(failed);
  }

  private boolean passes(String name, boolean passed, String error, String message) {
    log.debug("Init check {} {}", name, passed ? "passed" : "failed");
    if (!passed) {
      InitCheckErrors.getInstance().addError(new CheckError(error, message));
    }
    return passed;
  }

  private void report(boolean failed) {
    if (failed) {
      errorEvent.raise();
    }
  }
}
