// Replaces the maker's test engine library, which cannot be had: named pools of virtual threads
// for the engine's uploads.
package com.draralio.testengine.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ThreadPoolManager {
  private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

  private ThreadPoolManager() {
  }

  public static void createVirtualThreadPool(String name) {
    POOLS.computeIfAbsent(name, n -> Executors.newVirtualThreadPerTaskExecutor());
  }

  /**
   * Lets queued uploads finish for a while; a pool that was never created is ignored, since
   * shutdown can follow a failed start.
   */
  public static void closeThreadPool(String name) {
    ExecutorService pool = POOLS.remove(name);
    if (pool == null) {
      return;
    }
    pool.shutdown();
    try {
      if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
        pool.shutdownNow();
      }
    } catch (InterruptedException e) {
      pool.shutdownNow();
      Thread.currentThread().interrupt();
    }
    log.debug("Closed thread pool {}", name);
  }
}
