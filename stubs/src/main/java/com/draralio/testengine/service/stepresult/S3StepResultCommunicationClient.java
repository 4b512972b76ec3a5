// Replaces the maker's test engine library, which cannot be had: only the content type of the
// NDJSON files the engine uploads to storage is used.
package com.draralio.testengine.service.stepresult;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;

public class S3StepResultCommunicationClient {
  public static final ContentType NDJSON_CONTENT_TYPE = ContentType.create("application/x-ndjson", StandardCharsets.UTF_8);

  private S3StepResultCommunicationClient() {
  }
}
