/*
 * Turns the running local Appium server's address into a URL and opens a platform driver against
 * it, with options built from a MobileDevice, or ends a driver's session. Every failure to reach
 * the server or open a session surfaces as AppiumSessionException; a failed end is only logged.
 */
package com.draralio.agent.mobile;

import com.draralio.agent.exception.AppiumSessionException;
import com.draralio.agent.mobile.ios.IosDeviceService;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.options.UiAutomator2Options;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.options.XCUITestOptions;
import io.appium.java_client.remote.options.BaseOptions;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import lombok.extern.log4j.Log4j2;
import org.openqa.selenium.WebDriverException;
import org.springframework.stereotype.Component;

/**
 * Opens and ends Appium sessions on the attached devices through the local Appium server.
 */
@Log4j2
@Component
public class AppiumService {
  private final AppiumServer appiumServer;
  private final IosDeviceService iosDeviceService;

  public AppiumService(AppiumServer appiumServer, IosDeviceService iosDeviceService) {
    this.appiumServer = appiumServer;
    this.iosDeviceService = iosDeviceService;
  }

  public URL getAppiumUrl() throws AppiumSessionException {
    String url = appiumServer.getUrl();
    // getUrl is null whenever the server process is absent or has exited, so no session is
    // attempted then.
    if (url == null) {
      throw new AppiumSessionException("The Appium server is not running");
    }
    try {
      return URI.create(url).toURL();
    } catch (MalformedURLException e) {
      throw new AppiumSessionException("Bad Appium server URL " + url, e);
    }
  }

  /**
   * The device picks the driver (UiAutomator2 or XCUITest) and is named by its id; an iOS device
   * is driven through the WebDriverAgent IosDeviceService runs for it. The given capabilities are
   * added last, so they win.
   */
  public AppiumDriver createSession(MobileDevice device, Map<String, Object> capabilities)
      throws AppiumSessionException {
    URL url = getAppiumUrl();
    // The constant comes first, so a null OS name counts as Android; any value other than the iOS
    // constant takes the UiAutomator2 path.
    boolean ios = MobileDevice.IOS.equals(device.getOsName());
    BaseOptions<?> options;
    if (ios) {
      XCUITestOptions iosOptions = new XCUITestOptions().setUdid(device.getUniqueId());
      Integer wdaPort = iosDeviceService.getWdaPort(device.getUniqueId());
      // Without a known port, no WebDriverAgent URL is set and the XCUITest options are left as
      // they are.
      if (wdaPort != null) {
        iosOptions.setWebDriverAgentUrl("http://localhost:" + wdaPort);
      }
      options = iosOptions;
    } else {
      options = new UiAutomator2Options().setUdid(device.getUniqueId());
    }
    if (device.getOsVersion() != null) {
      options.setPlatformVersion(device.getOsVersion());
    }
    if (device.getName() != null) {
      options.setCapability("deviceName", device.getName());
    }
    // Applied after the device values, so a caller entry such as deviceName set to another value
    // replaces the device's name; a null map adds nothing.
    if (capabilities != null) {
      capabilities.forEach(options::setCapability);
    }
    try {
      AppiumDriver driver = ios ? new IOSDriver(url, options) : new AndroidDriver(url, options);
      log.info("Appium session {} opened on {}", driver.getSessionId(), device.getUniqueId());
      return driver;
    } catch (WebDriverException e) {
      // The driver's WebDriverException is kept as the cause; the message adds the device id.
      throw new AppiumSessionException("Could not open an Appium session on " + device.getUniqueId() + ": "
          + e.getMessage(), e);
    }
  }

  public void endSession(AppiumDriver driver) {
    // Read before quit, so the log lines can still name the session.
    var sessionId = driver.getSessionId();
    try {
      driver.quit();
      log.info("Appium session {} ended", sessionId);
    } catch (WebDriverException e) {
      log.warn("Could not end Appium session {}: {}", sessionId, e.getMessage());
    }
  }
}
