// Replaces the maker's thread library, which cannot be had: starts a task on its own virtual
// thread, with the telemetry tags of the run it belongs to.
package com.draralio.threads.manager.service;

import java.util.Map;

import lombok.extern.log4j.Log4j2;
import org.apache.logging.log4j.ThreadContext;

@Log4j2
public class ThreadManager {

  /**
   * Returns at once, so a caller can start several tasks in a row. The tags are the task thread's
   * log context while it runs; what the task throws stays in its thread and is logged there.
   */
  public void executeVirtualThread(Runnable task, Map<String, String> meta) {
    String name = "exec-" + meta.getOrDefault("X-ENVIRONMENT-RESULT-ID", "task");
    Thread.ofVirtual().name(name).start(() -> {
      meta.forEach((key, value) -> {
        // Tags the caller could not fill (no request id, say) are left out.
        if (value != null) {
          ThreadContext.put(key, value);
        }
      });
      long start = System.currentTimeMillis();
      try {
        task.run();
      } catch (RuntimeException e) {
        log.error("{} task failed: {}", meta.get("X-TASK-CATEGORY"), e.getMessage(), e);
      } finally {
        log.info("{} task ended after {} ms", meta.get("X-TASK-CATEGORY"), System.currentTimeMillis() - start);
        ThreadContext.clearMap();
      }
    });
  }
}
