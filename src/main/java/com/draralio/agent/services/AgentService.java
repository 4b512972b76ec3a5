/*
 * Checks the agent's link to the cloud server and copies settings from a server-side agent record
 * into the local config. The reachability check can raise a notification that is stored and queued
 * for display, and an overload pauses after a failed check. Custom build text is read from a
 * marker file in the root folder.
 */
package com.draralio.agent.services;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.dto.AgentDTO;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.notification.Notification;
import com.draralio.agent.notification.NotificationManager;
import com.draralio.agent.utils.NetworkReachabilityService;
import com.draralio.agent.utils.PathUtil;
import com.draralio.testengine.TestEngineConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AgentService {
  private final AgentConfig agentConfig;
  private final NetworkReachabilityService networkReachabilityService;

  /**
   * A null result from the reachability check counts as reachable. The notification is raised only
   * when notify is Boolean.TRUE, so null acts like false.
   */
  public boolean checkAppConnection(Boolean notify) {
    try {
      var serverURL = TestEngineConfig.getInstance().getCloudServerUrl();
      boolean reachable = networkReachabilityService.checkUrlReachable(serverURL) == null;
      if (!reachable && Boolean.TRUE.equals(notify)) {
        // The host is parsed from the URL only here, so a malformed URL returns false only when a
        // notification is being built.
        var notification = new Notification("Server connection failed",
                "Ensure " + new URI(serverURL).getHost() + " is reachable", Notification.MessageType.DANGER)
                .withErrorCode("SETUP").persist();
        NotificationManager.getInstance().enqueue(notification);
      }
      log.info("{} reachable? {}", serverURL, reachable);
      return reachable;
    } catch (URISyntaxException e) {
      log.error("Server URL may be incorrect", e);
      return false;
    }
  }

  /**
   * Sleeps waitTime only after a failed check, which lets a retry loop pace itself; the result is
   * not returned. An interrupt ends the sleep early and the flag is set again for the caller.
   */
  public void checkAppConnection(Boolean notify, long waitTime) {
    boolean reachable =  checkAppConnection(notify);
    if (!reachable) {
      try {
        Thread.sleep(waitTime);
      } catch (InterruptedException e) {
        log.error("Sleep error", e);
        Thread.currentThread().interrupt();
      }
    }
  }

  public String getCustomBuildDetails() {
    try {
      // Returns the trimmed text of the root's ".custombuild" file, or null if it is absent or
      // cannot be read.
      var customBuildFile = new File(PathUtil.getInstance().getRootPath() + File.separator + ".custombuild");
      if (!customBuildFile.exists()) {
        return null;
      }
      return Files.readString(Path.of(customBuildFile.getAbsolutePath())).trim();
    } catch (IOException e) {
      log.error("Could not get custom build details", e);
    }
    return null;
  }

  public void updateAgentDetails(AgentDTO agentDTO) {
    try {
      if (agentDTO == null) {
        throw new DraralioException("Agent details shouldn't be null");
      }
      log.debug("Syncing agent details in config file");
      // The stored flag is the text "true" or "false": an active but obsolete agent gives "false".
      String agentActiveStatus = String.valueOf(
              agentDTO.getIsActive() && !agentDTO.getIsObsolete());
      // Chrome-for-testing is always copied, but the two upgrade fields are copied only when the
      // server sent a value, so nulls keep the local settings.
      agentConfig.setUseChromeForTesting(agentDTO.getUseChromeForTesting());
      if (agentDTO.getLatestDrifterVersion() != null) {
        agentConfig.setLatestDrifterVersion(agentDTO.getLatestDrifterVersion());
      }
      if (agentDTO.getForceUpgradeDrifter() != null) {
        agentConfig.setForceUpgradeDrifter(agentDTO.getForceUpgradeDrifter());
      }

      // Saves the copied settings first. The active flag is then changed and saved a second time
      // only if it differs from the stored text.
      agentConfig.saveConfig();
      if (!agentConfig.getIsActive().equals(agentActiveStatus)) {
        log.info("Mismatch in agent active status between agent properties and webapp. Changing from: {} to: {}",
            agentConfig.getIsActive(), agentActiveStatus);
        agentConfig.setIsActive(agentActiveStatus);
        agentConfig.saveConfig();
      }

    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
    }
  }
}
