package com.draralio.agent.upgrade;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.http.ServerURLBuilder;
import com.draralio.testengine.runners.TestDeviceRunner;
import com.draralio.testengine.service.ExecutionCountStateService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Coordinates active executions with an upgrade that needs the agent stopped. State is kept in
 * atomics because the flags are read and changed by separate calls, for example performUpgrade and
 * canStopAgent.
 */
@Service
public class AgentUpgradeStopService {

    private static final Logger log = LogManager.getLogger(AgentUpgradeStopService.class);

    // 0 marks that no execution stop has been requested.
    private static final long NOT_REQUESTED = 0;

    private final AgentConfig agentConfig;
    private final HttpClient httpClient;

    private final AtomicBoolean upgradeStaged = new AtomicBoolean(false);
    /**
     * Epoch millis of the first stop request in the current stage, or NOT_REQUESTED.
     */
    private final AtomicLong stopRequestedAtMillis = new AtomicLong(NOT_REQUESTED);

    // Marks the beginning of an upgrade. Once staged, the agent stops accepting
    // new executions until the stage is cleared.
    public void markUpgradeStaged() {
        if (upgradeStaged.compareAndSet(false, true)) {
            log.info("Upgrade staged, agent stops accepting new executions");
        }
    }

    // Releases the upgrade gate, so the agent accepts executions again.
    public void clearUpgradeStaged() {
        if (!upgradeStaged.compareAndSet(true, false)) {
            return;
        }
        // Reset so the next stage sends a fresh stop request and waits the full grace period
        // again.
        stopRequestedAtMillis.set(NOT_REQUESTED);
        log.info("Upgrade no longer staged, agent accepts executions again");
    }

    public boolean isUpgradeStaged() {
        return upgradeStaged.get();
    }

    // Asks whether the agent can be stopped to perform an upgrade; calling it also
    // stages the upgrade. Returns true to proceed; false to back off.
    public boolean canStopAgent() {
        markUpgradeStaged();

        if (!isExecutionInProgress()) {
            log.info("Agent can be stopped, no active executions");
            return true;
        }

        // Ask any in progress executions to stop, then wait out the grace period
        // before letting the upgrade proceed.
        requestExecutionStop();

        long graceSeconds = agentConfig.getExecutionStopGraceSeconds();
        long waitedSeconds = secondsSinceStopRequested();
        // Integer seconds are truncated: with a 60s grace, a request 59.9s old counts as 59 and
        // returns false. At 60s it returns true.
        if (waitedSeconds < graceSeconds) {
            log.info("Agent cannot be stopped yet, executions stopping for {}s of {}s", waitedSeconds, graceSeconds);
            return false;
        }

        log.warn("Executions did not stop within {}s, allowing the agent to be stopped", graceSeconds);
        // The server is told only when the grace period ran out, not when executions finished on
        // their own.
        reportExecutionsStopped();
        return true;
    }

    public boolean isExecutionInProgress() {
        return ExecutionCountStateService.getActiveExecutionsCount() > 0;
    }

    // Sets the stopped status once per stage and records when it was requested.
    private void requestExecutionStop() {
        // The compare-and-set means setStoppedStatus runs once per stage, even when canStopAgent
        // is polled repeatedly or concurrently.
        if (!stopRequestedAtMillis.compareAndSet(NOT_REQUESTED, System.currentTimeMillis())) {
            return;
        }
        log.info("Upgrade needs the agent stopped, asking active executions to stop");
        TestDeviceRunner.setStoppedStatus();
    }

    private long secondsSinceStopRequested() {
        long requestedAtMillis = stopRequestedAtMillis.get();
        // No request yet counts as zero seconds waited.
        return requestedAtMillis == NOT_REQUESTED ? 0 : (System.currentTimeMillis() - requestedAtMillis) / 1000;
    }

    // Tells the server to mark the agent's in progress executions as stopped.
    private void reportExecutionsStopped() {
        String agentUuid = agentConfig.getUUID();
        String apiKey = agentConfig.getJwtApiKey();
        // Skipped silently when the agent has no UUID or API key.
        if (agentUuid == null || apiKey == null) {
            return;
        }
        try {
            String authHeader = "Bearer " + apiKey;
            httpClient.put(ServerURLBuilder.stopExecutionUrl(agentUuid), new Object(),
                    new TypeReference<Object>() {}, authHeader);
            log.info("Reported in progress executions as stopped for agent {}", agentUuid);
        } catch (Exception e) {
            // A failed report is only logged; canStopAgent still returns true.
            log.error("Failed to report in progress executions as stopped for agent {}", agentUuid, e);
        }
    }

    @Autowired
    public AgentUpgradeStopService(final AgentConfig agentConfig,
                                   final HttpClient httpClient) {
        this.agentConfig = agentConfig;
        this.httpClient = httpClient;
    }
}
