// Replaces the maker's test engine library, which cannot be had: where the Windows automation
// server's gRPC side is reached.
package com.draralio.testengine.config;

import lombok.Getter;
import org.springframework.stereotype.Component;

/**
 * A bean on every OS, since WinTestAutomationServer is built everywhere; the server runs on this
 * machine, so its host is localhost.
 */
@Getter
@Component
public class WindowsAutomationConfig {
  private final String grpcServerHostname = "localhost";
}
