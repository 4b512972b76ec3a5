package com.draralio.agent.browsers;

import com.draralio.testengine.entity.OsBrowserType;

import lombok.Data;

/**
 * A browser installed on this machine, as reported to the server.
 */
@Data
public class AgentBrowser {
  /**
   * Every field is a boxed or reference type and stays null until set.
   */
  private OsBrowserType name;
  private String version;
  private Integer majorVersion;
  private String path;
}
