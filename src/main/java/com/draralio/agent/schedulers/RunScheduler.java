/*
 * Pulls pending executions from the server and hands them to the execution launcher, along one of
 * two paths. When long-poll is enabled and this is not a lab agent, init starts a daemon thread
 * that loops on fetchExecutions with a server-side wait, and the cron-driven run returns at once
 * while longPollRunning is set. Otherwise run polls with a zero wait on each cron tick, and a
 * static flag makes overlapping ticks skip. Both paths pause while the agent is not ready or an
 * upgrade is staged. Both add the batch size to the shared active-execution count before
 * launching, and both de-register the agent on AgentDeletedException.
 */
package com.draralio.agent.schedulers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.ExecutionDTO;
import com.draralio.agent.executions.ExecutionLauncher;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.android.AndroidDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.upgrade.AgentUpgradeStopService;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.agent.ws.server.AgentWebServer;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.exceptions.AgentDeletedException;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.service.ExecutionCountStateService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RunScheduler extends BaseScheduler {
  private static final Logger log = LogManager.getLogger(RunScheduler.class);

  /**
   * Static, so it is shared by every instance; run sets it only after its skip checks pass, and
   * its finally block clears it on every exit.
   */
  private static boolean isPullInProgress = false;

  /**
   * Volatile because the long-poll thread writes it and the scheduler thread reads it; once the
   * loop ends and clears it, the cron path takes over polling.
   */
  private volatile boolean longPollRunning = false;
  private final ExecutionLauncher executionLauncher;
  private final AgentUpgradeStopService upgradeStopService;


  @Autowired
  public RunScheduler(AgentUpgradeService upgradeService, AgentConfig agentConfig, CommonUtil commonUtil, HttpClient httpClient,
      DeviceContainer deviceContainer, AppiumService appiumService, WinAppDriverService winAppDriverService,
      IosDeviceService iosDeviceService, AndroidDeviceListener androidDeviceListener, IosDeviceListener iosDeviceListener,
      AgentWebServer agentWebServer, ExecutionLauncher executionLauncher, AgentUpgradeStopService upgradeStopService) {
    super(upgradeService, agentConfig, commonUtil, httpClient, deviceContainer, appiumService,
        winAppDriverService, iosDeviceService, androidDeviceListener, iosDeviceListener, agentWebServer);
    this.executionLauncher = executionLauncher;
    this.upgradeStopService = upgradeStopService;
  }

  @PostConstruct
  public void init() {
    // getLongPollEnabled yields a Boolean, and Boolean.TRUE.equals treats null as disabled.
    if (Boolean.TRUE.equals(agentConfig.getLongPollEnabled()) && !commonUtil.isDraralioLabAgent()) {
      log.info("Long-poll enabled, starting long-poll daemon thread");
      Thread longPollThread = new Thread(this::longPollLoop, "RunScheduler-LongPoll");
      longPollThread.setDaemon(true);
      longPollThread.start();
      // From here on, each cron tick of run returns at its first check, so the two paths do not
      // poll together.
      longPollRunning = true;
    }
  }


  /**
   * The property defaults to "-", which Spring treats as a disabled cron, so without configuration
   * this method never fires.
   */
  @Scheduled(cron = "${agent.jobs.runSchedule:-}")
  public void run() {
    if (longPollRunning) {
      return;
    }
    // Checked before the try, so the finally block below clears only the flag this run set.
    if (RunScheduler.isPullInProgress) {
      log.info("Skip fetching executions from Draralio server - Another fetch is in progress");
      return;
    }
    try {
      Thread.currentThread().setName("RunScheduler");
      if (skipLocalAgentScheduleRun()) {
        log.debug("Skipping local agent RunScheduler run...");
        log.info("Skip fetching executions from Draralio server - Agent is not yet registered...");
        return;
      }
      if (upgradeStopService.isUpgradeStaged()) {
        log.info("Skip fetching executions from Draralio server - Agent upgrade is staged, draining");
        return;
      }
      RunScheduler.isPullInProgress = true;
      log.info("Fetching executions from Draralio server");
      // A wait of 0 asks the server to answer at once, and fetchExecutions then uses a 60 s socket
      // timeout.
      List<EnvironmentEntity> entities = fetchExecutions(0);
      if (entities.isEmpty()) {
        log.info("No pending executions found in Draralio server");
        return;
      }
      // The count is raised before launch, so the next fetch reports the new load in its URL.
      ExecutionCountStateService.incrementActiveExecutionsCountBy(entities.size());
      executionLauncher.launch(entities);
    } catch (AgentDeletedException e) {
      log.info("De-registering agent, Agent is deleted");
      deRegisterAgent(e);
    } catch (Exception e) {
      // Other failures are logged only at debug level, and the next tick simply tries again.
      log.debug("An error occurred in RunScheduler: {}", e.getMessage(), e);
    } finally {
      RunScheduler.isPullInProgress = false;
    }
  }

  /**
   * Runs on the daemon thread. It blocks until the agent is registered, then fetches repeatedly
   * with the configured wait. It leaves only on interrupt or agent deletion.
   */
  private void longPollLoop() {
    log.info("Long-poll loop started, waiting for agent registration...");
    waitForRegistration();
    log.info("Agent registered, entering long-poll loop");

    while (!Thread.currentThread().isInterrupted()) {
      try {
        Thread.currentThread().setName("RunScheduler-LongPoll");
        if (skipLocalAgentScheduleRun()) {
          log.debug("Agent not ready, backing off...");
          sleep(5000);
          continue;
        }
        if (upgradeStopService.isUpgradeStaged()) {
          log.debug("Agent upgrade is staged, not accepting new executions");
          sleep(5000);
          continue;
        }

        // Example: a wait of 30 s gives fetchExecutions a socket timeout of 35,000 ms.
        int waitSeconds = agentConfig.getLongPollWaitSeconds();
        List<EnvironmentEntity> entities = fetchExecutions(waitSeconds);
        // An empty list means either the server's wait passed without work or a non-200 status,
        // and both lead straight to the next poll with no sleep.
        if (!entities.isEmpty()) {
          log.info("Received {} execution(s) via long-poll", entities.size());
          ExecutionCountStateService.incrementActiveExecutionsCountBy(entities.size());
          executionLauncher.launch(entities);
        } else {
          log.debug("Long-poll returned empty (timeout), re-polling");
        }
      } catch (AgentDeletedException e) {
        log.info("Agent deleted, stopping long-poll loop");
        deRegisterAgent(e);
        break;
      } catch (Exception e) {
        log.warn("Error in long-poll loop: {}", e.getMessage());
        // The configured back-off in milliseconds keeps repeated failures from turning into a
        // tight retry loop.
        sleep(agentConfig.getLongPollErrorBackoffMs().intValue());
      }
    }
    log.info("Long-poll loop terminated");
    longPollRunning = false;
  }

  private void waitForRegistration() {
    // Checks in 5 s steps. Because sleep restores the interrupt flag, an interrupt ends both this
    // wait and the main loop.
    while (!Thread.currentThread().isInterrupted() && skipLocalAgentScheduleRun()) {
      sleep(5000);
    }
  }

  /**
   * Builds the URL from the agent UUID, the current active-execution count and the wait. It
   * returns an empty list on a non-200 status or a null environment list, so callers never get
   * null. IOException passes up to the caller.
   */
  private List<EnvironmentEntity> fetchExecutions(int waitSeconds) throws IOException {
    int activeExecutions = ExecutionCountStateService.getActiveExecutionsCount();
    String serverUrl = ServerURLBuilder.executionURL(agentConfig.getUUID(), activeExecutions, waitSeconds);
    String authHeader = "Bearer " + agentConfig.getJwtApiKey();
    log.debug("Fetching executions: activeExecutions={}, wait={}s", activeExecutions, waitSeconds);

    // Socket timeout leaves a few seconds beyond the server-side long-poll wait
    int socketTimeoutMs = (waitSeconds > 0) ? (waitSeconds + 5) * 1000 : 60000;
    HttpResponse<ExecutionDTO> response = httpClient.get(serverUrl,
        new TypeReference<ExecutionDTO>() {}, authHeader, socketTimeoutMs);

    if (response.getStatusCode() != HttpStatus.OK.value()) {
      log.error("Failed to fetch executions from Draralio server - status {}", response.getStatusCode());
      return List.of();
    }

    // Tracing IDs come only from OK responses. They go into the calling thread's log4j
    // ThreadContext, so that thread's later log lines carry them.
    setRequestId(response);
    List<EnvironmentEntity> entities = response.getResponseEntity().getEnvironments();
    return entities != null ? entities : List.of();
  }

  /**
   * Copies three tracing headers into ThreadContext under fixed keys and ignores every other
   * header; if a header repeats, the last value wins.
   */
  private void setRequestId(HttpResponse<ExecutionDTO> response) {
    for (Header header : response.getResponseHeaders()) {
      // Header names are case-insensitive: servers and proxies write them in their own case
      // (HTTP/2 in lower case), so they are matched in lower case.
      switch (header.getName().toLowerCase(Locale.ROOT)) {
        case "x-request-id" ->
            ThreadContext.put("X-Request-Id", header.getValue());
        case "x-tenant-schema" ->
            ThreadContext.put("X-Tenant-Schema", header.getValue());
        case "x-origin-request-id" ->
            ThreadContext.put("X-Origin-Request-Id", header.getValue());
        default -> {
        }
      }
    }
  }

  /**
   * Swallows the interruption but sets the flag again, so the loop conditions that test
   * isInterrupted still see it.
   */
  private void sleep(long ms) {
    try {
      TimeUnit.MILLISECONDS.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
