/*
 * Lets an internal HTTP caller mark or unmark the agent for termination by setting or clearing a
 * JVM-wide system property. POST sets the property to the string "true" and answers 202 Accepted.
 * DELETE removes it and answers 204 No Content. Neither call returns a body, and repeating either
 * call leaves the same state.
 */
package com.draralio.agent.controllers.internal;

import lombok.AllArgsConstructor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/internal/graceful_restart")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AgentTerminationConfigController {
  private static final Logger log = LogManager.getLogger(AgentTerminationConfigController.class);

  @PostMapping
  public ResponseEntity<String> setAgentTerminationConfig() {
    log.debug("Setting agent termination config");
    // System properties are process-global, so any reader of this key in the same JVM sees the
    // flag as soon as it is set.
    System.setProperty("TS_IS_AGENT_MARKED_FOR_TERMINATION", "true");
    return new ResponseEntity<>(HttpStatus.ACCEPTED);
  }

  @DeleteMapping
  public ResponseEntity<String> deleteAgentTerminationConfig() {
    log.debug("Deleting agent termination config");
    System.clearProperty("TS_IS_AGENT_MARKED_FOR_TERMINATION");
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }
}
