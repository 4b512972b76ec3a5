/*
 * On each tick of the upgrade-check cron, runs the agent's automatic upgrade unless the agent is
 * not ready or a debugging window is open. Any failure is logged and the next tick tries again.
 */
package com.draralio.agent.schedulers;

import com.draralio.agent.config.AgentConfig;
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
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class UpgradeScheduler extends BaseScheduler {
  private static final Logger log = LogManager.getLogger(UpgradeScheduler.class);

  @Autowired
  public UpgradeScheduler(AgentUpgradeService upgradeService, AgentConfig agentConfig, CommonUtil commonUtil, HttpClient httpClient,
      DeviceContainer deviceContainer, AppiumService appiumService, WinAppDriverService winAppDriverService,
      IosDeviceService iosDeviceService, AndroidDeviceListener androidDeviceListener, IosDeviceListener iosDeviceListener,
      AgentWebServer agentWebServer) {
    super(upgradeService, agentConfig, commonUtil, httpClient, deviceContainer, appiumService,
        winAppDriverService, iosDeviceService, androidDeviceListener, iosDeviceListener, agentWebServer);
  }


  /**
   * The "-" default disables this cron unless the property is set.
   */
  @Scheduled(cron = "${agent.jobs.upgradeCheckSchedule:-}")
  public void run() {
    try {
      Thread.currentThread().setName("UpgradeScheduler");
      if (skipLocalAgentScheduleRun()) {
        log.debug("Skipping local agent UpgradeScheduler run...");
        return;
      }
      // The check is skipped while a debugging window is open, and the version is checked again on
      // a later tick.
      if (DebuggerStateService.isDebuggingWindowOpen()) {
        log.debug("Skipping the version check because previous Agent Debugging is still running....");
        return;
      }
      agentUpgradeService.performAutomaticUpgrade();
    } catch (Exception e) {
      // Every exception is caught and logged here, so a failed upgrade does not escape the
      // scheduled method.
      log.error(e.getMessage(), e);
    }
  }
}
