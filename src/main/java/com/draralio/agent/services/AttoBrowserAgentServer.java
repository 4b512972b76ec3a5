/*
 * Runs one external helper process from a binary found through PathUtil, launching it with a gRPC
 * port argument, extra environment variables and its combined output sent to a log file. Stopping
 * force-kills its descendants, asks the process to end, escalates to a forced kill after a
 * timeout, and then kills any leftover processes matched by name. ensureRunning is the health
 * entry point: it starts the process when it is not alive, and restarts it after three consecutive
 * failed HTTP checks against the configured base URL's /health path. The methods that change state
 * are synchronized on the instance, while the volatile process reference and shutdown flag let
 * isProcessAlive read without the lock. Once shutdown sets the flag, start and ensureRunning
 * return at once.
 */
package com.draralio.agent.services;

import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.utils.NetworkUtil;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.service.ProcessService;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttoBrowserAgentServer {

  private static final Logger log = LogManager.getLogger(AttoBrowserAgentServer.class);

  private static final String PROCESS_NAME = "atto-browser-agent";
  /**
   * Used when the base URL has no explicit port or cannot be parsed; the HTTP port is only checked
   * for being free and logged, never passed to the binary.
   */
  private static final int DEFAULT_HTTP_PORT = 7979;
  private static final int DEFAULT_GRPC_PORT = 50052;
  private static final int HEALTH_CHECK_TIMEOUT_MS = 2000;
  private static final int STOP_WAIT_SECONDS = 5;
  private static final int MAX_CONSECUTIVE_HEALTH_FAILURES = 3;
  /**
   * With 3 attempts 500 ms apart plus the final check after the loop, start waits about 1.5
   * seconds at most for the port.
   */
  private static final int PORT_FREE_CHECK_ATTEMPTS = 3;
  private static final int PORT_FREE_CHECK_WAIT_MS = 500;
  private static final String RUNTIME_DIR_NAME = "runtime";
  //Name prefix of stale extraction directories swept from the runtime directory before each start.
  private static final String EXTRACTION_PREFIX = "_MEI";

  private final AgentConfig agentConfig;

  /**
   * Null before the first successful start and after stop; a failed start leaves the previous
   * value in place.
   */
  private volatile Process attoBrowserAgentProcess;
  private volatile boolean shuttingDown = false;
  /**
   * Not volatile because it is only read and written inside synchronized methods.
   */
  private int consecutiveHealthCheckFailures = 0;

  public synchronized void start() {
    if (shuttingDown) {
      log.debug("Agent is shutting down - skipping atto browser agent start");
      return;
    }
    if (isProcessAlive()) {
      log.debug("Atto browser agent is already running - skipping start");
      return;
    }
    File binary = new File(PathUtil.getInstance().getAttoBrowserAgentBinaryPath());
    if (!binary.exists()) {
      log.info("Atto browser agent binary is not present yet - skipping start");
      return;
    }
    // Leftover processes are killed before the port probe so that an orphan from an earlier run
    // holding the port does not make the wait below fail.
    killStrayProcesses();
    int attoHttpPort = getAttoHttpPort();
    // Returning here leaves no live process, so the next ensureRunning call tries start again.
    if (!waitForPortToBeFree(attoHttpPort)) {
      log.warn("Port {} is already in use by another process - skipping atto browser agent start. "
          + "Stop the process occupying the port; the agent will retry on the next sync.", attoHttpPort);
      return;
    }
    try {
      // Redirecting to a File truncates it, so each start replaces the previous log.
      File logFile = new File(PathUtil.getInstance().getLogsPath() + File.separator + PROCESS_NAME + ".log");
      int attoGrpcPort = getAttoGrpcPort();
      ProcessBuilder processBuilder =
          new ProcessBuilder(binary.getAbsolutePath(), "--grpc", "--grpc-port", String.valueOf(attoGrpcPort));
      processBuilder.directory(new File(PathUtil.getInstance().getAttoBrowserAgentPath()));
      applyRuntimeTmpDir(processBuilder);
      applyDelegateSslValidation(processBuilder);
      applyAssetProxyUrl(processBuilder);
      // Merges stderr into stdout so both streams land in the single log file.
      processBuilder.redirectErrorStream(true);
      processBuilder.redirectOutput(logFile);
      attoBrowserAgentProcess = processBuilder.start();
      // Clears failures counted against the previous process so the new one starts with a full
      // allowance.
      consecutiveHealthCheckFailures = 0;
      log.info("Atto browser agent started on http port {} and gRPC port {} (logs at {})...",
          attoHttpPort, attoGrpcPort, logFile.getAbsolutePath());
    } catch (IOException e) {
      log.error("Error in starting atto browser agent from {}", binary.getAbsolutePath(), e);
    }
  }

  @PreDestroy
  public synchronized void shutdown() {
    // The flag is never cleared, so a later restart still stops the process but its start call
    // returns early.
    shuttingDown = true;
    stop();
  }

  public synchronized void stop() {
    log.debug("Stopping atto browser agent...");
    // The tracked tree is stopped first, then the reference is cleared and a by-name kill catches
    // processes that this instance did not start or no longer tracks.
    destroyProcessTree();
    attoBrowserAgentProcess = null;
    killStrayProcesses();
    log.debug("Atto browser agent stopped...");
  }

  private void destroyProcessTree() {
    Process process = attoBrowserAgentProcess;
    if (process == null || !process.isAlive()) {
      return;
    }
    // Descendants are captured before the parent is stopped, because once the parent exits its
    // children may no longer be listed as its descendants.
    List<ProcessHandle> descendants = process.descendants().toList();
    destroyDescendants(descendants);
    // destroy asks for normal termination; awaitExit escalates to a forced kill if the process is
    // still running after STOP_WAIT_SECONDS.
    process.destroy();
    awaitExit(process);
  }

  private void destroyDescendants(List<ProcessHandle> descendants) {
    for (ProcessHandle descendant : descendants) {
      if (!descendant.isAlive()) {
        continue;
      }
      log.info("Killing atto browser agent child process {}", descendant.pid());
      descendant.destroyForcibly();
    }
  }

  private void awaitExit(Process process) {
    try {
      if (process.waitFor(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
        return;
      }
      log.warn("Atto browser agent did not stop within {} seconds - killing it forcibly", STOP_WAIT_SECONDS);
      process.destroyForcibly();
    } catch (InterruptedException e) {
      // Restores the interrupt flag and kills at once instead of waiting any longer.
      Thread.currentThread().interrupt();
      process.destroyForcibly();
    }
  }

  /**
   * Holding the lock across stop and start keeps any other synchronized call from running between
   * them.
   */
  public synchronized void restart() {
    stop();
    start();
  }

  public boolean isProcessAlive() {
    Process process = attoBrowserAgentProcess;
    return process != null && process.isAlive();
  }

  /**
   * Only an HTTP 200 counts; any other status, a connection or read timeout of 2 s, or a blank
   * base URL returns false, and with a live process ensureRunning counts that as a failed check.
   */
  public boolean isReachable() {
    String baseUrl = agentConfig.getAttoBrowserBaseUrl();
    if (StringUtils.isBlank(baseUrl)) {
      return false;
    }
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/health").openConnection();
      connection.setConnectTimeout(HEALTH_CHECK_TIMEOUT_MS);
      connection.setReadTimeout(HEALTH_CHECK_TIMEOUT_MS);
      int responseCode = connection.getResponseCode();
      connection.disconnect();
      return responseCode == HttpURLConnection.HTTP_OK;
    } catch (IOException e) {
      log.debug("Atto browser agent is unreachable - {}", e.getMessage());
      return false;
    }
  }

  public synchronized void ensureRunning() {
    if (shuttingDown) {
      log.debug("Agent is shutting down - skipping atto browser agent health check");
      return;
    }
    // Without the binary nothing happens and the failure counter is left as it is.
    if (!new File(PathUtil.getInstance().getAttoBrowserAgentBinaryPath()).exists()) {
      return;
    }
    if (!isProcessAlive()) {
      log.info("Atto browser agent process is not running - starting it");
      start();
      return;
    }
    if (isReachable()) {
      consecutiveHealthCheckFailures = 0;
      return;
    }
    consecutiveHealthCheckFailures++;
    log.warn("Atto browser agent health check failed ({} consecutive failures)", consecutiveHealthCheckFailures);
    // Example: checks fail on three successive calls, the counter goes 1, 2, 3, and on the third
    // call it is reset and the process restarted; any success in between resets it to 0.
    if (consecutiveHealthCheckFailures >= MAX_CONSECUTIVE_HEALTH_FAILURES) {
      log.warn("Restarting atto browser agent after {} consecutive failed health checks", MAX_CONSECUTIVE_HEALTH_FAILURES);
      consecutiveHealthCheckFailures = 0;
      restart();
    }
  }

  private int getAttoHttpPort() {
    try {
      // For a base URL with port 8080 this returns 8080; a URL without a port gives -1 and so
      // 7979, and a null or malformed URL throws and also gives 7979.
      int port = new URL(agentConfig.getAttoBrowserBaseUrl()).getPort();
      return port > 0 ? port : DEFAULT_HTTP_PORT;
    } catch (Exception e) {
      return DEFAULT_HTTP_PORT;
    }
  }

  private int getAttoGrpcPort() {
    Integer port = agentConfig.getAttoGrpcPort();
    // A null, zero or negative configured port falls back to 50052 with a warning.
    if (port != null && port > 0) {
      return port;
    }
    log.warn("Configured atto browser agent gRPC port {} is invalid - falling back to {}", port, DEFAULT_GRPC_PORT);
    return DEFAULT_GRPC_PORT;
  }

  private boolean waitForPortToBeFree(int port) {
    for (int attempt = 1; attempt <= PORT_FREE_CHECK_ATTEMPTS; attempt++) {
      if (NetworkUtil.isPortFree(port)) {
        return true;
      }
      log.debug("Port {} is still in use (attempt {}/{})", port, attempt, PORT_FREE_CHECK_ATTEMPTS);
      try {
        Thread.sleep(PORT_FREE_CHECK_WAIT_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // One more check after the last sleep, so the loop's final wait is not wasted.
    return NetworkUtil.isPortFree(port);
  }

  //On Windows only: points the agent's TMP/TEMP at a runtime directory next to the binary,
  //after sweeping stale extraction directories left there by earlier runs.
  private void applyRuntimeTmpDir(ProcessBuilder processBuilder) {
    if (!SystemUtils.IS_OS_WINDOWS) {
      return;
    }
    File runtimeDir = new File(PathUtil.getInstance().getAttoBrowserAgentPath(), RUNTIME_DIR_NAME);
    // mkdirs runs only when no directory exists; if it fails the environment is left unchanged and
    // the child keeps its inherited temp directory.
    if (!runtimeDir.isDirectory() && !runtimeDir.mkdirs()) {
      log.warn("Failed to create the atto browser agent runtime directory {} - leaving extraction in the system temp dir",
          runtimeDir.getAbsolutePath());
      return;
    }
    sweepStaleExtractions(runtimeDir);
    // Both TMP and TEMP are set because programs may read either one for their temporary
    // directory.
    processBuilder.environment().put("TMP", runtimeDir.getAbsolutePath());
    processBuilder.environment().put("TEMP", runtimeDir.getAbsolutePath());
    log.debug("Atto browser agent runtime extraction directory is {}", runtimeDir.getAbsolutePath());
  }

  private void sweepStaleExtractions(File runtimeDir) {
    // listFiles returns null on an I/O error, in which case nothing is swept.
    File[] entries = runtimeDir.listFiles();
    if (entries == null) {
      log.debug("Failed to list the atto browser agent runtime directory {}", runtimeDir.getAbsolutePath());
      return;
    }
    for (File entry : entries) {
      if (!entry.isDirectory() || !entry.getName().startsWith(EXTRACTION_PREFIX)) {
        continue;
      }
      // deleteQuietly reports failure instead of throwing, so a directory that is still locked is
      // left for a later start.
      if (FileUtils.deleteQuietly(entry)) {
        log.debug("Removed stale atto browser agent extraction {}", entry.getAbsolutePath());
      } else {
        log.debug("Could not remove stale atto browser agent extraction {} - it is likely still in use", entry.getAbsolutePath());
      }
    }
  }

  private void applyDelegateSslValidation(ProcessBuilder processBuilder) {
    boolean delegate = SystemArgumentsService.getTsDelegateSSLValidation();
    // Always set, as the string "true" or "false", so the child sees an explicit value either way.
    processBuilder.environment().put("TS_DELEGATE_SSL_VALIDATION", String.valueOf(delegate));
    log.debug("Atto browser agent SSL validation delegation is {}", delegate);
  }

  //Set only when a proxy is configured; otherwise the agent downloads from the vendor CDNs.
  private void applyAssetProxyUrl(ProcessBuilder processBuilder) {
    String assetProxyUrl = agentConfig.getAssetProxyUrl();
    if (StringUtils.isBlank(assetProxyUrl)) {
      log.debug("No asset proxy URL configured, atto browser agent will download from the vendor CDNs");
      return;
    }
    processBuilder.environment().put("TS_ASSET_PROXY_URL", assetProxyUrl);
    log.debug("Atto browser agent asset proxy URL is {}", assetProxyUrl);
  }

  private void killStrayProcesses() {
    try {
      if (SystemUtils.IS_OS_WINDOWS) {
        // On Windows the image name needs the .exe suffix and the whole process tree is killed;
        // elsewhere processes are matched by the bare name.
        ProcessService.killWindowsProcessTree(PROCESS_NAME + ".exe");
      } else {
        ProcessService.killUnixProcesses(PROCESS_NAME);
      }
    } catch (Exception e) {
      log.warn("Failed to kill stray atto browser agent processes - {}", e.getMessage(), e);
    }
  }

  @Autowired
  public AttoBrowserAgentServer(final AgentConfig agentConfig) {
    this.agentConfig = agentConfig;
  }
}
