package com.draralio.agent.mobile;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.utils.NetworkUtil;
import com.draralio.agent.utils.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.annotation.PreDestroy;
import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Component;

/**
 * The local Appium server the agent drives devices through, started from agent.appiumCommand on
 * a free port (4723 when it is free); its output goes to appium.log in the logs folder.
 */
@Log4j2
@Component
public class AppiumServer {
  private static final int PREFERRED_PORT = 4723;
  private static final long START_TIMEOUT_MS = 120000;

  private final AgentConfig agentConfig;
  private final HttpClient httpClient;
  private Process process;
  private String url;

  public AppiumServer(AgentConfig agentConfig, HttpClient httpClient) {
    this.agentConfig = agentConfig;
    this.httpClient = httpClient;
  }

  /**
   * Returns once the server answers /status, or when it failed or timed out, which is logged:
   * the agent goes on without mobile sessions.
   */
  public synchronized void start() {
    // A live server is reused. A dead or never-started one is replaced by a new start.
    if (process != null && process.isAlive()) {
      return;
    }
    try {
      int port = NetworkUtil.getFreePort(PREFERRED_PORT);
      // Split on runs of whitespace with no quoting: "appium --log-level info" gives three
      // arguments.
      List<String> command = new ArrayList<>(Arrays.asList(agentConfig.getAppiumCommand().trim().split("\\s+")));
      // Bound to loopback, so only this machine can reach the server.
      command.addAll(List.of("--address", "127.0.0.1", "--port", String.valueOf(port)));
      File logFile = new File(PathUtil.getInstance().getLogsPath(), "appium.log");
      logFile.getParentFile().mkdirs();
      log.info("Starting Appium: {}", String.join(" ", command));
      // Output and errors share appium.log, and each start appends to it.
      process = new ProcessBuilder(command).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile)).start();
      String candidate = "http://127.0.0.1:" + port;
      // Polled every 500 ms for up to 120 s. A process that exits early ends the wait at once.
      long until = System.currentTimeMillis() + START_TIMEOUT_MS;
      while (process.isAlive() && System.currentTimeMillis() < until) {
        if (answers(candidate)) {
          url = candidate;
          log.info("Appium server is up at {}", url);
          return;
        }
        Thread.sleep(500);
      }
      log.error("Appium server did not start (see {}); mobile sessions are not available", logFile);
      // Ends a process that stayed alive but never answered, so it is not left running.
      stop();
    } catch (IOException e) {
      log.error("Could not start the Appium server: {}", e.getMessage());
    } catch (InterruptedException e) {
      // The interrupt flag is restored for the caller.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The server's base URL; null while it is not running.
   */
  public String getUrl() {
    // Liveness is checked here too, so a server that died later yields null instead of its old
    // URL.
    return process != null && process.isAlive() ? url : null;
  }

  @PreDestroy
  public synchronized void stop() {
    if (process != null) {
      // Children go first, because destroying the process alone leaves the processes it started
      // running.
      process.descendants().forEach(ProcessHandle::destroy);
      process.destroy();
      process = null;
      url = null;
    }
  }

  private boolean answers(String base) {
    try {
      // Any status other than 200, or an IOException, counts as not up yet.
      return httpClient.get(base + "/status", new TypeReference<String>() {}, null, 2000).getStatusCode() == 200;
    } catch (IOException e) {
      return false;
    }
  }
}
