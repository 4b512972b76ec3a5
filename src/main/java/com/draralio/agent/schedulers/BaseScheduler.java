package com.draralio.agent.schedulers;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.android.AndroidDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.agent.ws.server.AgentWebServer;
import com.draralio.testengine.exceptions.AgentDeletedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the agent's server-facing jobs share: they run only for a registered, active agent, and
 * an agent the server deleted gives up its registration.
 */
public abstract class BaseScheduler {
  private static final Logger log = LogManager.getLogger(BaseScheduler.class);

  protected final AgentUpgradeService agentUpgradeService;
  protected final AgentConfig agentConfig;
  protected final CommonUtil commonUtil;
  protected final HttpClient httpClient;
  private final IosDeviceService iosDeviceService;
  private final IosDeviceListener iosDeviceListener;

  /**
   * The schedulers hand over all of the agent's device, Windows and web-server services; of these
   * only the iOS ones run anything on behalf of the registration (WebDriverAgent runs and the
   * tunnel that executions use), so only they are kept.
   */
  protected BaseScheduler(AgentUpgradeService upgradeService, AgentConfig agentConfig, CommonUtil commonUtil,
                          HttpClient httpClient, DeviceContainer deviceContainer, AppiumService appiumService,
                          WinAppDriverService winAppDriverService, IosDeviceService iosDeviceService,
                          AndroidDeviceListener androidDeviceListener, IosDeviceListener iosDeviceListener,
                          AgentWebServer agentWebServer) {
    this.agentUpgradeService = upgradeService;
    this.agentConfig = agentConfig;
    this.commonUtil = commonUtil;
    this.httpClient = httpClient;
    this.iosDeviceService = iosDeviceService;
    this.iosDeviceListener = iosDeviceListener;
  }

  /**
   * True until the agent is registered and the server has it active: before that the agent has no
   * id or key to call the server with, and an inactive agent is given no work.
   */
  protected boolean skipLocalAgentScheduleRun() {
    return !Boolean.TRUE.equals(agentConfig.getRegistered()) || !Boolean.parseBoolean(agentConfig.getIsActive());
  }

  /**
   * The server answered that this agent no longer exists: the saved registration is cleared, so
   * the jobs stop calling the server until the agent is registered again, and what runs for the
   * old registration is stopped.
   */
  protected synchronized void deRegisterAgent(AgentDeletedException e) {
    log.warn("Agent {} was deleted on the server ({}); clearing its registration", agentConfig.getUUID(),
        e.getMessage());
    agentConfig.setRegistered(Boolean.FALSE);
    agentConfig.setIsActive(Boolean.FALSE.toString());
    agentConfig.setUniqueId(null);
    agentConfig.setJwtApiKey(null);
    try {
      agentConfig.saveConfig();
    } catch (DraralioException ex) {
      log.error("Could not save the cleared registration: {}", ex.getMessage(), ex);
    }
    iosDeviceService.stopAllWda();
    iosDeviceListener.stopTunnel();
  }
}
