/*
 * On each cron tick, uploads analytics spill files through presigned PUT URLs, and skips the tick
 * entirely when the agent has no JWT API key. uploadAnalytics builds a Bearer header and passes
 * AnalyticsEventSpillBuffer.flushAll two callbacks: one fetches a map of presigned URLs from the
 * cloud API, and the other PUTs one file with the NDJSON content type. A failed URL fetch is
 * turned into an empty map, a failed PUT throws, and any exception reaching uploadAnalytics is
 * logged with the elapsed time instead of being rethrown.
 */
package com.draralio.agent.schedulers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.testengine.http.CloudApiUrlBuilder;
import com.draralio.testengine.http.HttpResponse;
import com.draralio.testengine.service.analytics.AnalyticsEventSpillBuffer;
import com.draralio.testengine.service.stepresult.S3StepResultCommunicationClient;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AnalyticsUploadScheduler {

  private static final Logger log = LogManager.getLogger(AnalyticsUploadScheduler.class);

  private final AgentConfig agentConfig;
  private final HttpClient httpClient;

  @Scheduled(cron = "${agent.jobs.analyticsUploadSchedule}")
  public void uploadAnalytics() {
    String jwtApiKey = agentConfig.getJwtApiKey();
    // A null or blank key means the agent is not registered, so no header can be built and the
    // tick ends before any timing or upload work.
    if (jwtApiKey == null || jwtApiKey.isBlank()) {
      log.info("Skipping scheduled analytics flush: no registered agent JWT");
      return;
    }

    long startTime = System.currentTimeMillis();
    try {
      log.debug("Starting analytics upload");

      String authHeader = "Bearer " + jwtApiKey;

      // The URL fetch is wrapped in a supplier, so it runs only when flushAll calls it, and it
      // reuses the Bearer header built above.
      AnalyticsEventSpillBuffer.flushAll(
          () -> fetchAnalyticsPresignedUrls(authHeader),
          this::putNdjsonFile);

      long duration = System.currentTimeMillis() - startTime;
      log.info("Analytics upload completed successfully in {} ms", duration);

    } catch (Exception e) {
      long duration = System.currentTimeMillis() - startTime;
      log.error("Analytics upload failed after {} ms; files will be retried on next tick", duration, e);
    }
  }

  /** Uploads a single NDJSON spill file to S3 via HTTP PUT. */
  private void putNdjsonFile(String presignedUrl, File file) {
    try {
      HttpEntity entity = EntityBuilder.create()
          .setFile(file)
          .setContentType(S3StepResultCommunicationClient.NDJSON_CONTENT_TYPE)
          .build();
      HttpResponse<?> response = httpClient.put(presignedUrl, new TypeReference<Object>() {
      }, null, entity);
      // Any status outside 200 to 299 counts as a failure. For example, a 403 throws "S3 PUT
      // failed with status 403", and the catch below wraps it with the URL.
      if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
        throw new RuntimeException("S3 PUT failed with status " + response.getStatusCode());
      }
    } catch (Exception e) {
      // Every failure, including the status check above, leaves as a RuntimeException that carries
      // the target URL and the original cause.
      throw new RuntimeException("Failed to PUT NDJSON file to S3: " + presignedUrl, e);
    }
  }

  /**
   * Fetches presigned PUT URLs for the analytics uploads.
   *
   * @return the map of presigned URLs, or an empty map on failure
   */
  private Map<String, String> fetchAnalyticsPresignedUrls(String authHeader) {
    try {
      String url = CloudApiUrlBuilder.analyticsPresignedUrlsURL();
      HttpResponse<Map<String, String>> response = httpClient.get(url,
          new TypeReference<Map<String, String>>() {
          }, authHeader);

      // Only an exact 200 with a body is accepted. A 204, or a 200 with a null body, falls through
      // to the warning and then to the empty map.
      if (response.getStatusCode() == 200 && response.getResponseEntity() != null) {
        return response.getResponseEntity();
      }
      log.warn("Analytics presigned URL fetch returned status {}", response.getStatusCode());
    } catch (Exception e) {
      log.warn("Failed to fetch analytics presigned URLs", e);
    }
    // Both the error path and the non-200 path end here, so the supplier never hands flushAll a
    // null map.
    return Collections.emptyMap();
  }
}
