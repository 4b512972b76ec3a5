/*
 * Mutable bean, with Lombok-generated accessors, carrying an app's download URL or pre-signed URL,
 * its execution lab and application type.
 */
package com.draralio.agent.request;

import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.ExecutionLabType;
import lombok.Data;

@Data
public class InstallAppRequest {
  private String appDownloadUrl;
  private String preSignedURL;
  private ExecutionLabType executionLab;
  private ApplicationType applicationType;
}
