/*
 * Spring component that, on a cron schedule, asks AgentLogService to send an email unless the
 * check inherited from BaseScheduler says this local agent should skip the run. The constructor
 * only forwards its collaborators to the base class and keeps the log service for itself. Any
 * failure is caught and logged inside run, so nothing propagates out of the scheduled method.
 */
package com.draralio.agent.schedulers;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.http.HttpClient;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.android.AndroidDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceListener;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.services.AgentBrowserService;
import com.draralio.agent.services.AgentLogService;
import com.draralio.agent.upgrade.AgentUpgradeService;
import com.draralio.agent.utils.CommonUtil;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.agent.ws.server.AgentWebServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AgentLogScheduler extends BaseScheduler {

  private static final Logger log = LogManager.getLogger(AgentLogScheduler.class);
  private final AgentLogService agentLogService;

  /**
   * Every argument except agentLogService goes straight to the BaseScheduler constructor in the
   * order that constructor takes them.
   */
  @Autowired
  public AgentLogScheduler(
      AgentUpgradeService upgradeService,
      AgentConfig agentConfig, CommonUtil commonUtil,
      HttpClient httpClient,
      AgentBrowserService agentBrowserService,
      DeviceContainer deviceContainer,
      AppiumService appiumService, WinAppDriverService winAppDriverService,
      IosDeviceService iosDeviceService,
      AndroidDeviceListener androidDeviceListener,
      IosDeviceListener iosDeviceListener,
      AgentWebServer agentWebServer, AgentLogService agentLogService) {
    super(upgradeService, agentConfig, commonUtil, httpClient,
        deviceContainer, appiumService,
        winAppDriverService, iosDeviceService, androidDeviceListener, iosDeviceListener, agentWebServer);
    this.agentLogService = agentLogService;
  }


  /**
   * The property default "-" is Spring's marker for a disabled cron, so the job is never scheduled
   * unless agent.jobs.logSendEmailSchedule is set.
   */
  @Scheduled(cron = "${agent.jobs.logSendEmailSchedule:-}")
  public void run() {
    try {
      log.debug("Agents job for send email is started. ");
      // Renames the current scheduler thread so log output from this run can be told apart, and
      // the name stays on that thread after the method returns.
      Thread.currentThread().setName("AgentLogScheduler");
      if (skipLocalAgentScheduleRun()) {
        log.debug("Skipping local agent AgentDetailsScheduler run...");
        return;
      }
      agentLogService.sendEmail();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

}
