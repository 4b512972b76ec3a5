/*
 * Turns each environment entity received from the server into an ExecutionTask and hands it to the
 * thread manager to run on a virtual thread. For each entity, launch first prepares local
 * dependencies for Hybrid lab runs: the asset proxy URL, the iOS supervision certificate, browser
 * driver sync, and the recorder and Windows automation server downloads. It then builds the task,
 * copying request and tenant identifiers from the calling thread's log4j ThreadContext. It also
 * wires in the services that the entity's device UUID or application type calls for. Most
 * preparation failures are logged rather than thrown, so the entity is still launched.
 */
package com.draralio.agent.executions;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.ios.IosDeviceService;
import com.draralio.agent.services.DriverSessionsService;
import com.draralio.agent.services.DriversUpdateService;
import com.draralio.agent.services.RecorderDownloadService;
import com.draralio.agent.services.WinTestAutomatorDownloadService;
import com.draralio.agent.utils.TelemetryUtil;
import com.draralio.agent.windows.WinAppDriverService;
import com.draralio.testengine.entity.ApplicationType;
import com.draralio.testengine.entity.EnvironmentEntity;
import com.draralio.testengine.entity.ExecutionLabType;
import com.draralio.threads.manager.service.ThreadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ExecutionLauncher {
  private static final Logger log = LogManager.getLogger(ExecutionLauncher.class);
  private final ApplicationContext applicationContext;
  private final ThreadManager threadManager;
  private final DriverSessionsService driverSessionsService;
  private final DriversUpdateService driversUpdateService;
  private final RecorderDownloadService recorderDownloadService;
  private final WinTestAutomatorDownloadService winTestAutomatorDownloadService;
  private final DeviceContainer deviceContainer;
  private final AppiumService appiumService;
  private final IosDeviceService iosDeviceService;
  private final WinAppDriverService winAppDriverService;
  private final AgentConfig agentConfig;

  /**
   * Entities are handled one at a time in list order. Preparation and task construction run on the
   * caller's thread, and only the finished task moves to a virtual thread. An exception not caught
   * inside preparation or construction stops the loop and skips the remaining entities.
   */
  public void launch(List<EnvironmentEntity> entities) {
    for (EnvironmentEntity entity : entities) {
      log.info("Starting execution \"{}\" returned from Draralio server", entity.getName());
      log.debug("Starting execution for EnvironmentEntity {}", entity);
      prepareHybridDependencies(entity);
      ExecutionTask task = createTask(entity);
      HashMap<String, String> meta = TelemetryUtil.getMetaDetails(Optional.of(entity), "RUN");
      threadManager.executeVirtualThread(task, meta);
    }
  }

  private void prepareHybridDependencies(EnvironmentEntity entity) {
    // Only Hybrid lab entities get local setup here. A null lab type returns early, the same as
    // any other non-Hybrid type.
    if (entity.getExecutionLabType() == null
      || entity.getExecutionLabType() != ExecutionLabType.Hybrid) {
      return;
    }
    configureAssetProxyUrl(entity);
    configureIosSupervisionCert(entity);
    if (entity.getApplicationType() == ApplicationType.WebApplication
      || entity.getApplicationType() == ApplicationType.Salesforce) {
      // A failed driver sync is only logged, so the task still launches and may fail later when it
      // needs the driver.
      try {
        log.debug("Setting up driver for application type {}", entity.getApplicationType());
        driversUpdateService.syncDrivers(entity);
      } catch (Exception e) {
        log.error("Failed to set driver for application type", e);
      }
    }
    // Boolean.TRUE.equals treats a null flag as false instead of throwing while unboxing.
    if (Boolean.TRUE.equals(entity.getRunInWebDebug())) {
      // Both downloads are started asynchronously, and launch does not wait for them to finish
      // before queuing the task.
      recorderDownloadService.syncRecorderAsync();
    }
    if (entity.getApplicationType() == ApplicationType.WINDOWS_ADVANCED) {
      winTestAutomatorDownloadService.syncWinTestAutomationServerAsync();
    }
  }

  private ExecutionTask createTask(EnvironmentEntity entity) {
    // ThreadContext is per-thread, so these values must be read here on the launching thread to
    // reach the task. Keys that are not set yield null.
    String requestId = ThreadContext.get("X-Request-Id");
    String tenantSchema = ThreadContext.get("X-Tenant-Schema");
    String originRequestId = ThreadContext.get("X-Origin-Request-Id");
    ExecutionTask task = new ExecutionTask(
      entity.getEnvironmentResultId(), entity, tenantSchema, requestId,
      originRequestId, entity.getDriverSessionRequest(), applicationContext
    );
    task.setDriverSessionsService(driverSessionsService);
    configureMobileDevice(entity, task);
    // For a Windows entity that also has a device UUID, appiumService is set twice with the same
    // instance, which leaves no conflict.
    configureWinAppDriver(entity, task);
    return task;
  }

  private void configureIosSupervisionCert(EnvironmentEntity entity) {
    try {
      String p12Path = agentConfig.getIosSupervisionP12Path();
      String p12Password = agentConfig.getIosSupervisionP12Password();
      // A null or blank path leaves the settings untouched. The password is copied only together
      // with a usable path, and it may itself be null.
      if (p12Path != null && !p12Path.isBlank()) {
        entity.getEnvSettings().setIosSupervisionP12Path(p12Path);
        entity.getEnvSettings().setIosSupervisionP12Password(p12Password);
      }
    } catch (Exception e) {
      log.warn("Failed to configure iOS supervision cert from AgentConfig", e);
    }
  }

  private void configureAssetProxyUrl(EnvironmentEntity entity) {
    try {
      String assetProxyUrl = agentConfig.getAssetProxyUrl();
      // The value is trimmed before the emptiness check, so a whitespace-only value counts as
      // unset, yet the untrimmed value is what gets stored.
      if (assetProxyUrl != null && !assetProxyUrl.trim().isEmpty()) {
        entity.getEnvSettings().setAssetProxyUrl(assetProxyUrl);
        log.debug("Configured asset proxy URL from AgentConfig: {}", assetProxyUrl);
      }
    } catch (Exception e) {
      log.warn("Failed to configure asset proxy URL from AgentConfig", e);
    }
  }

  private void configureMobileDevice(EnvironmentEntity entity, ExecutionTask task) {
    // Entities without a device UUID receive no mobile device, Appium service or iOS service from
    // this method.
    if (entity.getAgentDeviceUuid() == null) {
      log.debug("Agent Device UUID is null, skipping mobile device configuration");
      return;
    }
    try {
      task.setMobileDevice(deviceContainer.getDevice(entity.getAgentDeviceUuid()));
    } catch (DraralioException e) {
      log.error(e.getMessage(), e);
    }
    task.setAppiumService(appiumService);
    task.setIosDeviceService(iosDeviceService);
  }

  private void configureWinAppDriver(EnvironmentEntity entity, ExecutionTask task) {
    if (entity.getApplicationType() == ApplicationType.WINDOWS) {
      task.setAppiumService(appiumService);
      task.setWinAppDriverService(winAppDriverService);
    }
  }

  /**
   * Every dependency is supplied by constructor injection and stored in a final field, so none can
   * be replaced after construction.
   */
  @Autowired
  public ExecutionLauncher(
      final ApplicationContext applicationContext,
      final ThreadManager threadManager, final DriverSessionsService driverSessionsService,
      final DriversUpdateService driversUpdateService,
      final RecorderDownloadService recorderDownloadService,
      final WinTestAutomatorDownloadService winTestAutomatorDownloadService,
      final DeviceContainer deviceContainer,
      final AppiumService appiumService, final IosDeviceService iosDeviceService,
      final WinAppDriverService winAppDriverService, final AgentConfig agentConfig) {
    this.applicationContext = applicationContext;
    this.threadManager = threadManager;
    this.driverSessionsService = driverSessionsService;
    this.driversUpdateService = driversUpdateService;
    this.recorderDownloadService = recorderDownloadService;
    this.winTestAutomatorDownloadService = winTestAutomatorDownloadService;
    this.deviceContainer = deviceContainer;
    this.appiumService = appiumService;
    this.iosDeviceService = iosDeviceService;
    this.winAppDriverService = winAppDriverService;
    this.agentConfig = agentConfig;
  }
}
