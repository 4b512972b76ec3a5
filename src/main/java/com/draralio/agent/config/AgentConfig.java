package com.draralio.agent.config;

import com.draralio.agent.arguments.SystemArgumentsService;
import com.draralio.agent.constants.AgentType;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.TestEngineConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jakarta.annotation.PostConstruct;
import lombok.Data;
import lombok.extern.log4j.Log4j2;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.stereotype.Component;

/**
 * The agent's settings: defaults come from application.properties, values the agent saved come
 * from agent.properties in the config folder, and a -Dagent.* system property beats both.
 */
@Log4j2
@Data
@Component
@ConfigurationProperties(prefix = "agent")
public class AgentConfig {
  private static final String PREFIX = "agent.";
  private static AgentType staticAgentType;

  private String serverUrl;
  private AgentType agentType = AgentType.HYBRID;
  private String agentVersion;
  // The server's id of this agent; read through getUUID().
  private String uniqueId;
  private String jwtApiKey;
  private Boolean registered = Boolean.FALSE;
  private String isActive = "false";
  private Boolean mobileEnabled = Boolean.FALSE;
  private Integer httpPort;
  private Integer httpsPort;
  private Boolean debuggerServerEnabled;
  private String debuggerServerActive;
  private Integer debuggerPort;
  private Integer debuggerHttpsPort;
  private String drifterVersion;
  private Integer drifterServerPort;
  private String latestDrifterVersion;
  private Boolean forceUpgradeDrifter;
  private Boolean useChromeForTesting;
  private String assetProxyUrl;
  private String attoBrowserBaseUrl;
  private Integer attoGrpcPort;
  private String attoManifestUrl;
  private Boolean longPollEnabled;
  private Integer longPollWaitSeconds;
  private Long longPollErrorBackoffMs;
  private Long executionStopGraceSeconds;
  private String iosSupervisionP12Path;
  private String iosSupervisionP12Password;
  private String agentStarterStopAgentHttpsUrl;
  private String agentStarterStartAgentHttpsUrl;
  // The device tools: the adb executable, the iOS device tool (go-ios) and the command that
  // starts an Appium server (the agent adds --address and --port).
  private String adbPath;
  private String iosToolPath;
  private String appiumCommand;

  public static AgentType getStaticAgentType() {
    return staticAgentType;
  }

  public static Properties loadProperties(InputStream inputStream) throws DraralioException {
    try (inputStream) {
      Properties properties = new Properties();
      properties.load(inputStream);
      return properties;
    } catch (IOException e) {
      throw new DraralioException("Could not read agent properties: " + e.getMessage());
    }
  }

  /**
   * Applies the saved values over the defaults, except where a system property names the key.
   * The URL builders read the server URL from the engine's config, so it is handed on here, before
   * any bean calls the server.
   */
  @PostConstruct
  public void load() throws DraralioException {
    File file = configFile();
    if (file.exists()) {
      Map<String, String> saved = new LinkedHashMap<>();
      loadProperties(fileStream(file)).forEach((key, value) -> {
        if (System.getProperty(key.toString()) == null) {
          saved.put(key.toString(), value.toString());
        }
      });
      new Binder(new MapConfigurationPropertySource(saved)).bind("agent", Bindable.ofInstance(this));
    }
    staticAgentType = agentType;
    TestEngineConfig.getInstance().setCloudServerUrl(serverUrl);
    log.info("Agent config loaded: type {}, server {}, registered {}", agentType, serverUrl, registered);
  }

  /**
   * Keys this class does not own, such as agent.logLevel, are kept as they were in the file.
   */
  public synchronized void saveConfig() throws DraralioException {
    File file = configFile();
    Properties properties = file.exists() ? loadProperties(fileStream(file)) : new Properties();
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("serverUrl", serverUrl);
    values.put("agentType", agentType);
    values.put("uniqueId", uniqueId);
    values.put("jwtApiKey", jwtApiKey);
    values.put("registered", registered);
    values.put("isActive", isActive);
    // Never saved (a saved one is dropped): the HTTP port is the one the web server binds
    // (TS_HTTP_PORT), and a saved copy would outlive a change of it, sending the upgrade manager's
    // health and can-stop calls to the old port.
    values.put("httpPort", null);
    values.put("httpsPort", httpsPort);
    values.put("debuggerServerEnabled", debuggerServerEnabled);
    values.put("debuggerServerActive", debuggerServerActive);
    values.put("debuggerPort", debuggerPort);
    values.put("debuggerHttpsPort", debuggerHttpsPort);
    values.put("drifterVersion", drifterVersion);
    values.put("drifterServerPort", drifterServerPort);
    values.put("latestDrifterVersion", latestDrifterVersion);
    values.put("forceUpgradeDrifter", forceUpgradeDrifter);
    values.put("useChromeForTesting", useChromeForTesting);
    values.put("longPollEnabled", longPollEnabled);
    values.put("longPollWaitSeconds", longPollWaitSeconds);
    values.put("longPollErrorBackoffMs", longPollErrorBackoffMs);
    values.forEach((key, value) -> {
      if (value == null) {
        properties.remove(PREFIX + key);
      } else {
        properties.setProperty(PREFIX + key, value.toString());
      }
    });
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, "Agent configuration");
    } catch (IOException e) {
      throw new DraralioException("Could not save agent properties: " + e.getMessage());
    }
  }

  public String getUUID() {
    return uniqueId;
  }

  /**
   * Mobile devices are served unless the agent was started with TS_IS_MOBILE_DISABLED=true.
   */
  public void setMobileEnabled() {
    mobileEnabled = !SystemArgumentsService.getIsMobileDisabled();
  }

  // The upgrade manager calls these endpoints of this agent (AgentStatusController).
  public String getAgentHealthCheckUrl() {
    return localUrl("/health");
  }

  public String getAgentBaseCanStopUrl() {
    return localUrl("/can-stop");
  }

  public String getUpgradeStatusUpdateURL() {
    return localUrl("/upgrade-status");
  }

  private String localUrl(String path) {
    return "http://localhost:" + httpPort + path;
  }

  private static File configFile() {
    return new File(PathUtil.getInstance().getConfigPath(), "agent.properties");
  }

  private static InputStream fileStream(File file) throws DraralioException {
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new DraralioException("Could not open " + file + ": " + e.getMessage());
    }
  }
}
