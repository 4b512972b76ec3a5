// Replaces the maker's test engine library, which cannot be had: the cloud server's paths that
// the engine calls, under the server URL it is configured with.
package com.draralio.testengine.http;

import com.draralio.testengine.TestEngineConfig;

public class CloudApiUrlBuilder {
  private CloudApiUrlBuilder() {
  }

  public static String analyticsPresignedUrlsURL() {
    return TestEngineConfig.getInstance().getCloudServerUrl() + "/api/agents/analytics/upload_urls";
  }

  public static String getPreSignedURLGenerationURI() {
    return TestEngineConfig.getInstance().getCloudServerUrl() + "/api/agents/storage/presigned_urls";
  }
}
