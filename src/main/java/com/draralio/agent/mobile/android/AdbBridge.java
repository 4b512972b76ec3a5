package com.draralio.agent.mobile.android;

import com.android.ddmlib.AdbInitOptions;
import com.android.ddmlib.AndroidDebugBridge;
import com.draralio.agent.config.AgentConfig;

import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;
import org.springframework.stereotype.Component;

/**
 * ddmlib's bridge to the adb server. ddmlib runs the adb the settings name ("adb version", then
 * "adb start-server") and then talks to the server on ANDROID_ADB_SERVER_PORT (a system property
 * or environment variable; 5037 by default).
 */
@Log4j2
@Component
public class AdbBridge {
  private static final long START_TIMEOUT_SECONDS = 60;
  private final AgentConfig agentConfig;

  public AdbBridge(AgentConfig agentConfig) {
    this.agentConfig = agentConfig;
  }

  /**
   * Client support stays off: the agent needs devices and their properties, not the debuggable
   * processes on them. A bridge that cannot start is logged; no device is then seen.
   */
  public void createBridge() {
    try {
      // init may run once per process; a later call throws IllegalStateException. Catching it lets
      // createBridge be called again.
      AndroidDebugBridge.init(AdbInitOptions.builder().setClientSupportEnabled(false).build());
    } catch (IllegalStateException e) {
      log.debug("ADB bridge already initialised");
    }
    String adbPath = agentConfig.getAdbPath();
    try {
      // false keeps a bridge already created in this process instead of replacing it. Waits up to
      // 60 seconds.
      AndroidDebugBridge bridge = AndroidDebugBridge.createBridge(adbPath, false, START_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // The bridge connects to the server in the background; null means adb itself failed.
      if (bridge == null) {
        log.error("Could not start the ADB bridge with {}", adbPath);
      } else {
        log.info("ADB bridge created with {}", adbPath);
      }
    } catch (RuntimeException e) {
      // ddmlib throws when the adb program cannot be run at all (not installed here).
      log.error("Could not start the ADB bridge with {}: {}", adbPath, e.getMessage());
    }
  }
}
