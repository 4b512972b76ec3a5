package com.draralio.agent.dto;

import lombok.Data;

/**
 * The agent's TLS identity from the server: a PKCS12 keystore and its password (UTF-8), each
 * sent as base64.
 */
@Data
public class AgentWebServerConfigDTO {
  /**
   * Jackson reads a byte array from a base64 string, so this holds the decoded bytes.
   */
  private byte[] certificate;
  private byte[] key;
}
