package com.draralio.agent.mobile;

import com.draralio.agent.dto.AppInstallResponseDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.stereotype.Component;

/**
 * The open driver sessions by session id, the device each runs on, and the app installs callers
 * poll. Installs write from their own threads, hence the concurrent maps.
 */
@Getter
@Component
public class SessionContainer {
  /**
   * The getters hand out these live maps, and callers add and remove entries in them directly.
   */
  private final Map<String, RemoteWebDriver> sessionMap = new ConcurrentHashMap<>();
  private final Map<String, String> sessionToDeviceIdMap = new ConcurrentHashMap<>();
  private final Map<String, AppInstallResponseDTO> appInstallStatusMap = new ConcurrentHashMap<>();
}
