// Replaces the maker's test engine library, which cannot be had: a plain stand-in for its test
// runner, which would outgrow all its callers. It runs no test steps: it tells the cloud that the
// environment's result started and ended, and counts the stop requests that the runs in progress
// read.
package com.draralio.testengine.runners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.http.CloudApiUrlBuilder;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.HttpResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class TestDeviceRunner {
  // A run ends STOPPED only when a stop was asked for while it ran; a later run is not stopped.
  private static final AtomicLong stopRequests = new AtomicLong();

  private final EnvironmentEntity environment;
  private final HttpClient httpClient;
  private final String authHeader;

  public enum Result {
    SUCCESS, STOPPED
  }

  public TestDeviceRunner(EnvironmentEntity environment, HttpClient httpClient, String authHeader) {
    this.environment = environment;
    this.httpClient = httpClient;
    this.authHeader = authHeader;
  }

  public static void setStoppedStatus() {
    stopRequests.incrementAndGet();
  }

  /**
   * A run asked to stop (before an upgrade) ends as STOPPED; a report the cloud refuses fails the
   * run with an IOException.
   */
  public Result run() throws IOException {
    long stopsBefore = stopRequests.get();
    Long id = environment.getEnvironmentResultId();
    log.info("Environment result {} ({}) started", id, environment.getName());
    report(CloudApiUrlBuilder.environmentResultStartURL(id), Map.of("startedAt", Instant.now().toString()));
    Result result = stopRequests.get() != stopsBefore ? Result.STOPPED : Result.SUCCESS;
    report(CloudApiUrlBuilder.environmentResultEndURL(id),
        Map.of("result", result.name(), "endedAt", Instant.now().toString()));
    log.info("Environment result {} ended: {}", id, result);
    return result;
  }

  private void report(String url, Map<String, String> body) throws IOException {
    HttpResponse<Object> response = httpClient.put(url, body, new TypeReference<Object>() {}, authHeader);
    if (response.getStatusCode() / 100 != 2) {
      throw new IOException("The cloud answered " + response.getStatusCode() + " to " + url);
    }
  }
}
