package com.draralio.agent.dto;

import lombok.Data;

/**
 * Where to download the recorder extension, and which version that is.
 */
@Data
public class RecorderURLVersionDTO {
  private String url;
  private String version;
}
