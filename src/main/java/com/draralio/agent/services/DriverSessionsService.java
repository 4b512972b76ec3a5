/*
 * Opens driver sessions of two kinds, records each in SessionContainer's session map under its id,
 * and ends them. Both open paths finish in register, which stores the driver and can start an
 * inspection log; a mobile session is also mapped to its device id first. endSession reverses
 * this. It removes the session from both maps and the page-source cache and quits the driver,
 * through AppiumService for Appium drivers. It then closes and cleans up the inspection log if one
 * is enabled. The log service is looked up on each call from the current agent type.
 */
package com.draralio.agent.services;

import com.draralio.agent.config.AgentConfig;
import com.draralio.agent.exception.AppiumSessionException;
import com.draralio.agent.exception.DraralioException;
import com.draralio.agent.factory.MobileInspectionLogServiceFactory;
import com.draralio.agent.mobile.AppiumService;
import com.draralio.agent.mobile.DeviceContainer;
import com.draralio.agent.mobile.MobileDevice;
import com.draralio.agent.mobile.RawPageSourceCache;
import com.draralio.agent.mobile.SessionContainer;
import com.draralio.agent.windows.WinAppDriverServer;
import com.draralio.testengine.exceptions.DraralioDriverSessionNotFoundException;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.windows.WindowsDriver;
import io.appium.java_client.windows.options.WindowsOptions;

import java.net.URI;
import java.util.Map;

import lombok.extern.log4j.Log4j2;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.springframework.stereotype.Service;

/**
 * Opens driver sessions (Appium on an attached device, WinAppDriver on this Windows machine),
 * keeps them in SessionContainer under their session id, and ends them. A session may keep an
 * inspection log from its start to its end.
 */
@Log4j2
@Service
public class DriverSessionsService {
  private final DeviceContainer deviceContainer;
  private final AppiumService appiumService;
  private final WinAppDriverServer winAppDriverServer;
  private final SessionContainer sessionContainer;
  private final RawPageSourceCache rawPageSourceCache;
  private final MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory;
  private final AgentConfig agentConfig;

  public DriverSessionsService(DeviceContainer deviceContainer, AppiumService appiumService,
                               WinAppDriverServer winAppDriverServer, SessionContainer sessionContainer,
                               RawPageSourceCache rawPageSourceCache,
                               MobileInspectionLogServiceFactory mobileInspectionLogServiceFactory,
                               AgentConfig agentConfig) {
    this.deviceContainer = deviceContainer;
    this.appiumService = appiumService;
    this.winAppDriverServer = winAppDriverServer;
    this.sessionContainer = sessionContainer;
    this.rawPageSourceCache = rawPageSourceCache;
    this.mobileInspectionLogServiceFactory = mobileInspectionLogServiceFactory;
    this.agentConfig = agentConfig;
  }

  /**
   * Opens an Appium session on the attached device; the capabilities given are added to the
   * device's. Answers the new session id.
   */
  public String openMobileSession(String deviceId, Map<String, Object> capabilities, boolean inspectionLog)
      throws DraralioException, AppiumSessionException {
    MobileDevice device = deviceContainer.getDevice(deviceId);
    AppiumDriver driver = appiumService.createSession(device, capabilities);
    // The id the Appium server assigned becomes the key in both session maps.
    String sessionId = driver.getSessionId().toString();
    // Written before register, so the device mapping exists even if starting the inspection log
    // fails.
    sessionContainer.getSessionToDeviceIdMap().put(sessionId, device.getUniqueId());
    return register(sessionId, driver, inspectionLog);
  }

  /**
   * Opens a WinAppDriver session with the capabilities given (app, or appTopLevelWindow, or
   * "Root" for the desktop).
   */
  public String openWindowsSession(Map<String, Object> capabilities, boolean inspectionLog)
      throws AppiumSessionException {
    // A null URL is treated as WinAppDriver not running.
    String serverUrl = winAppDriverServer.getServerURL();
    if (serverUrl == null) {
      throw new AppiumSessionException("WinAppDriver is not running");
    }
    try {
      // Constructing the driver starts the session on the server; failures there arrive as
      // WebDriverException and are wrapped below.
      WindowsDriver driver = new WindowsDriver(URI.create(serverUrl).toURL(), new WindowsOptions(capabilities));
      return register(driver.getSessionId().toString(), driver, inspectionLog);
    } catch (WebDriverException | java.net.MalformedURLException e) {
      throw new AppiumSessionException("Could not open a WinAppDriver session: " + e.getMessage(), e);
    }
  }

  /**
   * Shared end of both open paths; a Windows session gets no device mapping, so only the session
   * map holds it.
   */
  private String register(String sessionId, RemoteWebDriver driver, boolean inspectionLog) {
    sessionContainer.getSessionMap().put(sessionId, driver);
    if (inspectionLog) {
      // Started after the driver is stored, so a log exists only for a session the container
      // already holds.
      logService().logMobileInspectionStart(sessionId);
    }
    log.info("Driver session {} opened ({})", sessionId, driver.getClass().getSimpleName());
    return sessionId;
  }

  /**
   * Ends the session at its server and forgets it, its cached page sources and its inspection
   * log.
   */
  public void endSession(String sessionId) throws DraralioDriverSessionNotFoundException {
    // Removing first, and throwing when nothing was removed, makes a second end of the same id
    // fail instead of quitting twice.
    RemoteWebDriver driver = sessionContainer.getSessionMap().remove(sessionId);
    if (driver == null) {
      throw new DraralioDriverSessionNotFoundException("Driver for session id " + sessionId + " not found");
    }
    sessionContainer.getSessionToDeviceIdMap().remove(sessionId);
    rawPageSourceCache.forget(sessionId);
    // Appium drivers are ended through AppiumService; any other driver is quit directly, and a
    // failure is only logged so the cleanup below still runs.
    if (driver instanceof AppiumDriver appiumDriver) {
      appiumService.endSession(appiumDriver);
    } else {
      try {
        driver.quit();
      } catch (WebDriverException e) {
        log.warn("Could not end driver session {}: {}", sessionId, e.getMessage());
      }
    }
    var logService = logService();
    // Only a session whose log is enabled gets the end entry and cleanup.
    if (logService.isMobileInspectionLogEnabled(sessionId)) {
      logService.logMobileInspectionEnd(sessionId);
      logService.performCleanup(sessionId);
    }
    log.info("Driver session {} ended", sessionId);
  }

  private MobileInspectionLogService logService() {
    // The factory picks an implementation by agent type, read afresh on every call.
    return mobileInspectionLogServiceFactory.getService(agentConfig.getAgentType());
  }
}
