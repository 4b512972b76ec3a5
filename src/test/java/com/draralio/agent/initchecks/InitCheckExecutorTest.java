/*
 * Holds a local port open, points TS_HTTP_PORT at it and runs the pre-checks with only
 * PortsInitCheck, then expects a PortError among the errors kept by the shared InitCheckErrors
 * instance.
 */
package com.draralio.agent.initchecks;

import com.draralio.agent.initchecks.checks.prechecks.PortsInitCheck;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class InitCheckExecutorTest {

  @Test
  void aTakenHttpPortFailsThePreChecksAndIsRecorded() throws Exception {
    // Port 0 lets the system pick a free port, and the open socket keeps it taken while the checks
    // run.
    try (ServerSocket taken = new ServerSocket(0)) {
      System.setProperty("TS_HTTP_PORT", String.valueOf(taken.getLocalPort()));
      new InitCheckExecutor(new PreCheck[]{new PortsInitCheck()}, new InitCheckErrorEvent()).preChecksRun();
    } finally {
      System.clearProperty("TS_HTTP_PORT");
    }
    assertTrue(InitCheckErrors.getInstance().getErrors().stream().anyMatch(error -> "PortError".equals(error.getError())));
  }
}
