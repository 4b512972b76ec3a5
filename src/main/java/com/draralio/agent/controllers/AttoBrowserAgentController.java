/*
 * Serves HTTP endpoints under /api/v1/atto-browser-agent that report the atto browser agent's
 * status, start a sync and restart it. Status and sync go straight to the download service.
 * Restart first asks the download service whether the agent is installed and only then calls the
 * server's restart.
 */
package com.draralio.agent.controllers;

import com.draralio.agent.dto.AttoBrowserAgentStatusDTO;
import com.draralio.agent.services.AttoBrowserAgentDownloadService;
import com.draralio.agent.services.AttoBrowserAgentServer;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController
@RequestMapping(path = "/api/v1/atto-browser-agent")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AttoBrowserAgentController {
  private final AttoBrowserAgentDownloadService attoBrowserAgentDownloadService;
  private final AttoBrowserAgentServer attoBrowserAgentServer;

  @GetMapping(value = "/status", produces = "application/json")
  public ResponseEntity<AttoBrowserAgentStatusDTO> status() {
    // The status DTO comes unchanged from the download service and is always sent with 200.
    return ResponseEntity.ok(attoBrowserAgentDownloadService.getStatus());
  }

  @PostMapping("/sync")
  public ResponseEntity<String> sync() {
    log.info("Received request to sync atto browser agent");
    // The sync runs asynchronously, so the 202 reply only confirms the request and does not report
    // whether the sync succeeded.
    attoBrowserAgentDownloadService.syncAttoBrowserAgentAsync();
    return ResponseEntity.status(HttpStatus.ACCEPTED.value())
      .body(HttpStatus.ACCEPTED.toString());
  }

  @PostMapping("/restart")
  public ResponseEntity<String> restart() {
    log.info("Received request to restart atto browser agent");
    // Without an installed agent, restart is never called and the client gets 404 with a message
    // instead.
    if(!attoBrowserAgentDownloadService.isInstalled()){
      return ResponseEntity.status(HttpStatus.NOT_FOUND.value())
        .body("Atto browser agent is not installed");
    }
    attoBrowserAgentServer.restart();
    return ResponseEntity.ok(HttpStatus.OK.toString());
  }
}
