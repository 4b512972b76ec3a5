/*
 * Checks AgentConfig's save and load round trip through agent.properties in the config folder. A
 * value already in the file that the config does not set survives a save, a null value is removed,
 * the saved id, registration, active flag and drifter port come back on a new instance, and a
 * server URL given as a system property beats the saved one. The agent's own health URL follows
 * the port it serves on now, not the saved port.
 */
package com.draralio.agent.config;

import com.draralio.agent.utils.PathUtil;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AgentConfigTest {
  /**
   * Both tests use the real config folder, so cleanUp deletes the file and clears the system
   * property after each one.
   */
  private final Path file = Path.of(PathUtil.getInstance().getConfigPath(), "agent.properties");

  @AfterEach
  void cleanUp() throws Exception {
    System.clearProperty("agent.serverUrl");
    Files.deleteIfExists(file);
  }

  @Test
  void savedSettingsAreReadBackOnTheNextStartUnlessASystemPropertyGivesThem() throws Exception {
    Files.createDirectories(file.getParent());
    // The file exists before the save: logLevel is not set by the config, while jwtApiKey is set
    // to null just below.
    Files.writeString(file, "agent.logLevel=DEBUG\nagent.jwtApiKey=stale\n");
    AgentConfig first = new AgentConfig();
    first.setServerUrl("http://localhost:9000");
    first.setUniqueId("agent-1");
    first.setJwtApiKey(null);
    first.setRegistered(true);
    first.setIsActive("true");
    first.setDrifterServerPort(50060);
    first.saveConfig();

    Properties saved = new Properties();
    try (FileInputStream in = new FileInputStream(file.toFile())) {
      saved.load(in);
    }
    assertEquals("DEBUG", saved.getProperty("agent.logLevel"));
    assertNull(saved.getProperty("agent.jwtApiKey"));

    System.setProperty("agent.serverUrl", "http://localhost:9100");
    AgentConfig next = new AgentConfig();
    next.setServerUrl("http://localhost:9100");
    next.load();
    assertEquals("agent-1", next.getUUID());
    assertEquals(Boolean.TRUE, next.getRegistered());
    assertEquals("true", next.getIsActive());
    assertEquals(50060, next.getDrifterServerPort());
    assertEquals("http://localhost:9100", next.getServerUrl());
  }

  @Test
  void theUpgradeManagerIsSentToThePortTheAgentServesOnNow() throws Exception {
    AgentConfig first = new AgentConfig();
    first.setHttpPort(7180);
    first.saveConfig();

    AgentConfig next = new AgentConfig();
    // The saved port is 7180 and the current one 7181; the health URL is built from 7181.
    next.setHttpPort(7181);
    next.load();
    assertEquals("http://localhost:7181/health", next.getAgentHealthCheckUrl());
  }
}
