package com.draralio.agent.dto;

import java.util.Map;

import lombok.Data;

/**
 * The browser agent's release manifest: its version and one artifact per platform key
 * (macos-arm64, macos-x64, windows-amd64, linux-amd64).
 */
@Data
public class AttoBrowserAgentManifestDTO {
  private String version;
  /**
   * A lookup for a platform key that is not in the map gives null.
   */
  private Map<String, AttoBrowserAgentArtifactDTO> artifacts;
}
