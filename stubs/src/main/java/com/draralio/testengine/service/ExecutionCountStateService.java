// Replaces the maker's test engine library, which cannot be had: how many executions run now.
package com.draralio.testengine.service;

import java.util.concurrent.atomic.AtomicInteger;

public class ExecutionCountStateService {
  private static final AtomicInteger ACTIVE = new AtomicInteger();

  private ExecutionCountStateService() {
  }

  public static int getActiveExecutionsCount() {
    return ACTIVE.get();
  }

  public static void incrementActiveExecutionsCountBy(int count) {
    ACTIVE.addAndGet(count);
  }

  /**
   * Called when an execution ends, however it ends; never goes below zero.
   */
  public static void decrementActiveExecutionsCount() {
    ACTIVE.updateAndGet(value -> Math.max(0, value - 1));
  }
}
