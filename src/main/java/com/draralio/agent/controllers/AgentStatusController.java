/*
 * Serves agent status endpoints: a health check, a check on whether the agent may be stopped, and
 * a receiver for upgrade status updates. Stop and upgrade decisions are delegated to the two
 * injected upgrade services, and the controller only maps their results or failures to HTTP
 * statuses.
 */
package com.draralio.agent.controllers;

import com.draralio.agent.upgrade.AgentUpgradeStatusService;
import com.draralio.agent.upgrade.AgentUpgradeStopService;
import com.draralio.agent.upgrade.request.AgentUpgradeStatusUpdateRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AgentStatusController {
  private static final Logger log = LogManager.getLogger(AgentStatusController.class);
  private final AgentUpgradeStatusService upgradeStatusService;
  private final AgentUpgradeStopService upgradeStopService;

  @GetMapping("/health")
  public String health() {
    // Returns the reason phrase of status 200, the text "OK", with a 200 status.
    return HttpStatus.OK.getReasonPhrase();
  }

  @GetMapping("/can-stop")
  public ResponseEntity<Boolean> canStop() {
    if (upgradeStopService.canStopAgent()) {
      return ResponseEntity.status(HttpStatus.OK.value()).body(true);
    }
    // A refusal answers 423 Locked with body false, so callers can read the outcome from either
    // the status or the body.
    return ResponseEntity.status(HttpStatus.LOCKED.value()).body(false);
  }

  @PostMapping("/upgrade-status")
  public ResponseEntity<String> upgradeStatus(@RequestBody AgentUpgradeStatusUpdateRequest request) {
    try {
      upgradeStatusService.updateAgentUpgradeStatus(request);
      // On success the body is HttpStatus.OK.toString() rather than the bare reason phrase /health
      // returns.
      return ResponseEntity.status(HttpStatus.OK.value()).body(HttpStatus.OK.toString());
    } catch (Exception e) {
      log.error("Failed to update agent upgrade status {}", e.getMessage(), e);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR.value()).body(e.getMessage());
    }
  }

  @Autowired
  public AgentStatusController(final AgentUpgradeStatusService upgradeStatusService,
                               final AgentUpgradeStopService upgradeStopService) {
    this.upgradeStatusService = upgradeStatusService;
    this.upgradeStopService = upgradeStopService;
  }
}
