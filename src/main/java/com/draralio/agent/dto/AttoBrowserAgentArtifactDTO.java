package com.draralio.agent.dto;

import lombok.Data;

/**
 * One platform's browser agent binary and its SHA-512 in hex.
 */
@Data
public class AttoBrowserAgentArtifactDTO {
  private String url;
  /**
   * 128 hex characters, since a SHA-512 digest is 64 bytes.
   */
  private String sha512;
}
