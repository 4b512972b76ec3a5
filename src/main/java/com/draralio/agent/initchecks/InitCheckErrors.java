/*
 * One process-wide list of failed checks, shared by every run; the copy-on-write list lets checks
 * add while a reader iterates, and getErrors hands out that live list.
 */
package com.draralio.agent.initchecks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The failed checks of this run, pre-checks and post-checks alike.
 */
public class InitCheckErrors {
  private static final InitCheckErrors INSTANCE = new InitCheckErrors();
  private final List<CheckError> errors = new CopyOnWriteArrayList<>();

  public static InitCheckErrors getInstance() {
    return INSTANCE;
  }

  public List<CheckError> getErrors() {
    return errors;
  }

  public void addError(CheckError error) {
    errors.add(error);
  }
}
