package com.draralio.agent.dto;

import lombok.Data;

/**
 * Where to download Chrome for Testing for this OS, and which version that is.
 */
@Data
public class ChromeForTestingVersionDTO {
  /**
   * Chosen by the server for the osName the request sent.
   */
  private String url;
  private String version;
}
