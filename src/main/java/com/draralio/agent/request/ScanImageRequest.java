package com.draralio.agent.request;

import com.draralio.testengine.entity.ExecutionLabType;
import lombok.Data;

/**
 * The image to feed the device camera: the lab's id of the uploaded image, or its pre-signed URL.
 */
@Data
public class ScanImageRequest {
  private ExecutionLabType labType;
  private UploadVersion uploadVersion;

  @Data
  public static class UploadVersion {
    private String draralioLambdatestAppId;
    private String draralioBrowserstackAppId;
    private String preSignedURL;
  }
}
