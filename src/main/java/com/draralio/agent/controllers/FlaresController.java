/*
 * Serves GET /api/v1/flare, which runs a flare upload through the flare service while blocking
 * overlapping requests. A flag on the service marks a running upload, is checked before starting,
 * and is cleared in the finally block by the request that set it.
 */
package com.draralio.agent.controllers;

import com.draralio.agent.services.FlareService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/flare")
@Log4j2
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class FlaresController {

  private final FlareService flareService;

  @GetMapping
  public ResponseEntity<String> uploadFlare() {
  log.info("Processing request /api/v1/flare");
    // Only the request that set the in-process mark clears it; a refused one leaves it to the
    // running flare.
    boolean started = false;
    try {
      if(!flareService.isFlareRequestInProcess()) {
        flareService.setFlareRequestInProcess(true);
        started = true;
        // The upload runs synchronously, so the success reply is sent only after it returns.
        flareService.uploadFlare();
        return new ResponseEntity<>("Successfully sent flare request", HttpStatus.OK);
      } else {
        // A request refused because another flare is running gets 400, not a conflict status.
        return new ResponseEntity<>("An existing flare request is being processed. Please wait....", HttpStatus.BAD_REQUEST);
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // A failed upload also returns 400, and the finally block still clears the mark this request
      // set.
      return new ResponseEntity<>("Failed to send flare request", HttpStatus.BAD_REQUEST);
    } finally {
      if(started) {
        flareService.setFlareRequestInProcess(false);
      }
    }

  }
}
